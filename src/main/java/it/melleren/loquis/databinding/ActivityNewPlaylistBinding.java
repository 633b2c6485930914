/*
 * Binds the activity_new_playlist layout. Its RelativeLayout root holds a title field, photo and
 * text control views, a public switch with its label, a photo label, a list, a progress overlay,
 * and next and delete buttons. inflate builds the tree and passes its root to bind, which searches
 * below that root for each of the ten required ids in a fixed order. The first lookup that comes
 * back null ends the search, and a NullPointerException names that id. When all succeed, the
 * private constructor stores them and getRoot() returns the root.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;
import it.melleren.loquis.components.PhotoControlView;
import it.melleren.loquis.components.TextControlView;

public final class ActivityNewPlaylistBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatButton delete;

  @NonNull
  public final RelativeLayout layoutProgress;

  @NonNull
  public final AppCompatButton next;

  @NonNull
  public final PhotoControlView photoControlView;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * The platform Switch: the view with this id in the layout must be a Switch or a subclass for
   * the typed lookup to succeed.
   */
  @NonNull
  public final Switch switchPublic;

  @NonNull
  public final TextControlView textControlView;

  @NonNull
  public final TextView textPhoto;

  @NonNull
  public final TextView textPublic;

  @NonNull
  public final EditText titleEditText;

  /**
   * Only bind calls this, passing the views in the order it found them.
   */
  private ActivityNewPlaylistBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatButton delete, @NonNull RelativeLayout layoutProgress,
      @NonNull AppCompatButton next, @NonNull PhotoControlView photoControlView,
      @NonNull RecyclerView recyclerView, @NonNull Switch switchPublic,
      @NonNull TextControlView textControlView, @NonNull TextView textPhoto,
      @NonNull TextView textPublic, @NonNull EditText titleEditText) {
    this.rootView = rootView;
    this.delete = delete;
    this.layoutProgress = layoutProgress;
    this.next = next;
    this.photoControlView = photoControlView;
    this.recyclerView = recyclerView;
    this.switchPublic = switchPublic;
    this.textControlView = textControlView;
    this.textPhoto = textPhoto;
    this.textPublic = textPublic;
    this.titleEditText = titleEditText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNewPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when attachToParent is true, parent must be non-null, since addView is called on
   * it directly.
   */
  @NonNull
  public static ActivityNewPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent with attach false lets the inflater build layout params from parent while
    // still returning the layout root itself.
    View root = inflater.inflate(R.layout.activity_new_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each view found is held in a local and assembled into a binding only once the last lookup
   * succeeds, so a failure leaves no partly filled object.
   */
  @NonNull
  public static ActivityNewPlaylistBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so a missing view can be reported by its resource name.
    int id;
    missingId: {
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

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.switchPublic;
      Switch switchPublic = ViewBindings.findChildViewById(rootView, id);
      if (switchPublic == null) {
        break missingId;
      }

      id = R.id.textControlView;
      TextControlView textControlView = ViewBindings.findChildViewById(rootView, id);
      if (textControlView == null) {
        break missingId;
      }

      id = R.id.textPhoto;
      TextView textPhoto = ViewBindings.findChildViewById(rootView, id);
      if (textPhoto == null) {
        break missingId;
      }

      id = R.id.textPublic;
      TextView textPublic = ViewBindings.findChildViewById(rootView, id);
      if (textPublic == null) {
        break missingId;
      }

      id = R.id.titleEditText;
      EditText titleEditText = ViewBindings.findChildViewById(rootView, id);
      if (titleEditText == null) {
        break missingId;
      }

      // The root cast is checked only here, after all ten lookups; a root that is not a
      // RelativeLayout throws ClassCastException instead of the missing-view error.
      return new ActivityNewPlaylistBinding((RelativeLayout) rootView, delete, layoutProgress, next,
          photoControlView, recyclerView, switchPublic, textControlView, textPhoto, textPublic,
          titleEditText);
    }
    // Example: if textPhoto is missing, id holds R.id.textPhoto at the break, and the message ends
    // with that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
