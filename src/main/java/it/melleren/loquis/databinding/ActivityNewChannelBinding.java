/*
 * Binds the activity_new_channel layout. Its RelativeLayout root holds text fields for title,
 * link, tags and color, custom photo and text control views, a progress overlay, and next and
 * delete buttons. inflate builds the view tree and delegates to bind, which looks up each of the
 * nine required descendants by id in turn. The first lookup that returns null stops the search,
 * and the method throws a NullPointerException naming that id. Otherwise every field is filled and
 * the binding is returned, so callers can use its fields without null checks.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;
import it.melleren.loquis.components.PhotoControlView;
import it.melleren.loquis.components.TextControlView;

public final class ActivityNewChannelBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText colorEditText;

  @NonNull
  public final AppCompatButton delete;

  @NonNull
  public final RelativeLayout layoutProgress;

  @NonNull
  public final EditText linkEditText;

  @NonNull
  public final AppCompatButton next;

  /**
   * A project component found by id like the platform widgets; the typed lookup in bind requires
   * that the view with this id is a PhotoControlView.
   */
  @NonNull
  public final PhotoControlView photoControlView;

  @NonNull
  public final EditText tagsEditText;

  @NonNull
  public final TextControlView textControlView;

  @NonNull
  public final EditText titleEditText;

  private ActivityNewChannelBinding(@NonNull RelativeLayout rootView,
      @NonNull EditText colorEditText, @NonNull AppCompatButton delete,
      @NonNull RelativeLayout layoutProgress, @NonNull EditText linkEditText,
      @NonNull AppCompatButton next, @NonNull PhotoControlView photoControlView,
      @NonNull EditText tagsEditText, @NonNull TextControlView textControlView,
      @NonNull EditText titleEditText) {
    this.rootView = rootView;
    this.colorEditText = colorEditText;
    this.delete = delete;
    this.layoutProgress = layoutProgress;
    this.linkEditText = linkEditText;
    this.next = next;
    this.photoControlView = photoControlView;
    this.tagsEditText = tagsEditText;
    this.textControlView = textControlView;
    this.titleEditText = titleEditText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no parent layout params and is not attached
   * anywhere.
   */
  @NonNull
  public static ActivityNewChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNewChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the inflater returns the layout root rather than parent; the
    // root is added by hand below, and bind always receives the inflated root itself.
    View root = inflater.inflate(R.layout.activity_new_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a RelativeLayout, because it is cast for the root field; the children are
   * searched below it, not on it.
   */
  @NonNull
  public static ActivityNewChannelBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so a missing view can be reported by its resource name.
    int id;
    missingId: {
      id = R.id.colorEditText;
      EditText colorEditText = ViewBindings.findChildViewById(rootView, id);
      if (colorEditText == null) {
        break missingId;
      }

      id = R.id.delete;
      AppCompatButton delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.layoutProgress;
      RelativeLayout layoutProgress = ViewBindings.findChildViewById(rootView, id);
      if (layoutProgress == null) {
        break missingId;
      }

      id = R.id.linkEditText;
      EditText linkEditText = ViewBindings.findChildViewById(rootView, id);
      if (linkEditText == null) {
        break missingId;
      }

      id = R.id.next;
      AppCompatButton next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.photoControlView;
      PhotoControlView photoControlView = ViewBindings.findChildViewById(rootView, id);
      if (photoControlView == null) {
        break missingId;
      }

      id = R.id.tagsEditText;
      EditText tagsEditText = ViewBindings.findChildViewById(rootView, id);
      if (tagsEditText == null) {
        break missingId;
      }

      id = R.id.textControlView;
      TextControlView textControlView = ViewBindings.findChildViewById(rootView, id);
      if (textControlView == null) {
        break missingId;
      }

      id = R.id.titleEditText;
      EditText titleEditText = ViewBindings.findChildViewById(rootView, id);
      if (titleEditText == null) {
        break missingId;
      }

      return new ActivityNewChannelBinding((RelativeLayout) rootView, colorEditText, delete,
          layoutProgress, linkEditText, next, photoControlView, tagsEditText, textControlView,
          titleEditText);
    }
    // id is always assigned here, because each break follows an assignment; its resource name, in
    // package:id/name form, becomes the end of the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
