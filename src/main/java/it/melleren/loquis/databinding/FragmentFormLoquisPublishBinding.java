/*
 * Inflates or wraps the publish step layout and keeps final references to its draft button,
 * publish button and result image. inflate builds the tree from
 * R.layout.fragment_form_loquis_publish and passes it to bind. bind resolves the three views by
 * id, stopping at the first missing one. The instance is read-only after construction and exposes
 * the same root through getRoot.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;

public final class FragmentFormLoquisPublishBinding implements ViewBinding {
  /**
   * The exact root passed to bind; the three public fields are found beneath it.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatButton draftForm;

  @NonNull
  public final AppCompatButton publishForm;

  @NonNull
  public final ImageView resultImageView;

  private FragmentFormLoquisPublishBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatButton draftForm, @NonNull AppCompatButton publishForm,
      @NonNull ImageView resultImageView) {
    this.rootView = rootView;
    this.draftForm = draftForm;
    this.publishForm = publishForm;
    this.resultImageView = resultImageView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFormLoquisPublishBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument form with null and false, so nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFormLoquisPublishBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches. The explicit addView below does, and it requires parent to be
    // non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_form_loquis_publish, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFormLoquisPublishBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the error.
    int id;
    // Order is draftForm, publishForm, resultImageView. If both buttons are missing, the error
    // names draftForm only.
    missingId: {
      id = R.id.draftForm;
      // The draftForm and publishForm id names also appear in the channel layout. Each binding
      // searches only its own rootView, so the two never cross.
      AppCompatButton draftForm = ViewBindings.findChildViewById(rootView, id);
      if (draftForm == null) {
        break missingId;
      }

      id = R.id.publishForm;
      AppCompatButton publishForm = ViewBindings.findChildViewById(rootView, id);
      if (publishForm == null) {
        break missingId;
      }

      id = R.id.resultImageView;
      ImageView resultImageView = ViewBindings.findChildViewById(rootView, id);
      if (resultImageView == null) {
        break missingId;
      }

      // Built only after all three lookups pass. The unchecked cast of rootView throws
      // ClassCastException for a root of another type.
      return new FragmentFormLoquisPublishBinding((RelativeLayout) rootView, draftForm, publishForm,
          resultImageView);
    }
    // id holds whichever lookup failed, so the message names that view's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
