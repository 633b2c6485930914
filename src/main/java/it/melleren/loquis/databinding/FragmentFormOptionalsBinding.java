/*
 * Inflates or wraps the optional-fields form layout and keeps final references to its three text
 * fields, the two clear buttons beside them and a next button. inflate builds the tree from
 * R.layout.fragment_form_optionals, optionally attaches it and then calls bind. bind resolves six
 * views by id in sequence, throwing on the first absent one, and otherwise constructs the
 * instance. The fields are fixed for the object's life and all lie under the root that getRoot
 * returns.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;

public final class FragmentFormOptionalsBinding implements ViewBinding {
  /**
   * The root view given to bind, narrowed to RelativeLayout and returned as-is by getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Bound from R.id.clearExpireEditText; an ImageButton looked up independently of expireEditText,
   * so the layout must supply both ids.
   */
  @NonNull
  public final ImageButton clearExpireEditText;

  @NonNull
  public final ImageButton clearPublishEditText;

  @NonNull
  public final EditText expireEditText;

  @NonNull
  public final EditText linkEditText;

  @NonNull
  public final AppCompatButton nextForm;

  @NonNull
  public final EditText publishEditText;

  private FragmentFormOptionalsBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton clearExpireEditText, @NonNull ImageButton clearPublishEditText,
      @NonNull EditText expireEditText, @NonNull EditText linkEditText,
      @NonNull AppCompatButton nextForm, @NonNull EditText publishEditText) {
    this.rootView = rootView;
    this.clearExpireEditText = clearExpireEditText;
    this.clearPublishEditText = clearPublishEditText;
    this.expireEditText = expireEditText;
    this.linkEditText = linkEditText;
    this.nextForm = nextForm;
    this.publishEditText = publishEditText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFormOptionalsBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation: no parent, no layout params taken from one, and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFormOptionalsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded, so the inflater only reads layout params from parent. A
    // true flag with a null parent throws NullPointerException at addView rather than inside the
    // inflater.
    View root = inflater.inflate(R.layout.fragment_form_optionals, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFormOptionalsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the error.
    int id;
    // Six lookups run in this order, so with clearPublishEditText and linkEditText both missing,
    // the error names clearPublishEditText.
    missingId: {
      id = R.id.clearExpireEditText;
      ImageButton clearExpireEditText = ViewBindings.findChildViewById(rootView, id);
      if (clearExpireEditText == null) {
        break missingId;
      }

      id = R.id.clearPublishEditText;
      ImageButton clearPublishEditText = ViewBindings.findChildViewById(rootView, id);
      if (clearPublishEditText == null) {
        break missingId;
      }

      id = R.id.expireEditText;
      EditText expireEditText = ViewBindings.findChildViewById(rootView, id);
      if (expireEditText == null) {
        break missingId;
      }

      id = R.id.linkEditText;
      // Assigned as EditText, so a view under this id that is not an EditText fails with
      // ClassCastException.
      EditText linkEditText = ViewBindings.findChildViewById(rootView, id);
      if (linkEditText == null) {
        break missingId;
      }

      id = R.id.nextForm;
      AppCompatButton nextForm = ViewBindings.findChildViewById(rootView, id);
      if (nextForm == null) {
        break missingId;
      }

      id = R.id.publishEditText;
      EditText publishEditText = ViewBindings.findChildViewById(rootView, id);
      if (publishEditText == null) {
        break missingId;
      }

      // Every argument has been null-checked by this point. The cast applies only to the root and
      // throws ClassCastException if it is not a RelativeLayout.
      return new FragmentFormOptionalsBinding((RelativeLayout) rootView, clearExpireEditText,
          clearPublishEditText, expireEditText, linkEditText, nextForm, publishEditText);
    }
    // id still holds the value from the lookup that broke out, so the error names that exact view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
