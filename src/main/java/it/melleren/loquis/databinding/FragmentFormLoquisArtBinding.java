/*
 * Inflates or wraps the art form layout and keeps final references to seven of its views: four
 * action buttons, a rotate button, a title text and a PhotoControlView. inflate turns
 * R.layout.fragment_form_loquis_art into a tree, optionally attaches it to a parent, and then
 * calls bind. bind resolves each view by id in a fixed order and constructs the instance only if
 * all seven are present. Otherwise it throws naming the first absent id. The instance stores
 * nothing but these references and the root.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;
import it.melleren.loquis.components.PhotoControlView;

public final class FragmentFormLoquisArtBinding implements ViewBinding {
  /**
   * Root of the bound tree; all seven public fields are its descendants, and getRoot returns this
   * object.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton buttonDoRotate;

  @NonNull
  public final AppCompatButton buttonShowCamera;

  @NonNull
  public final AppCompatButton buttonShowGallery;

  @NonNull
  public final AppCompatButton buttonShowStreetView;

  @NonNull
  public final AppCompatButton nextForm;

  @NonNull
  public final PhotoControlView photoControlView;

  @NonNull
  public final TextView textTitle;

  private FragmentFormLoquisArtBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton buttonDoRotate, @NonNull AppCompatButton buttonShowCamera,
      @NonNull AppCompatButton buttonShowGallery, @NonNull AppCompatButton buttonShowStreetView,
      @NonNull AppCompatButton nextForm, @NonNull PhotoControlView photoControlView,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.buttonDoRotate = buttonDoRotate;
    this.buttonShowCamera = buttonShowCamera;
    this.buttonShowGallery = buttonShowGallery;
    this.buttonShowStreetView = buttonShowStreetView;
    this.nextForm = nextForm;
    this.photoControlView = photoControlView;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFormLoquisArtBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with parent null and attachToParent false, so the returned root is detached and
    // has no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFormLoquisArtBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is deliberately not passed to the inflater. Attaching happens only through
    // the addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_form_loquis_art, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFormLoquisArtBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the error.
    int id;
    // Seven lookups run in sequence. If, say, buttonShowGallery and textTitle are both missing,
    // the loop stops at buttonShowGallery and textTitle is never checked, so fixing one missing id
    // can reveal the next on the following run.
    missingId: {
      id = R.id.buttonDoRotate;
      ImageButton buttonDoRotate = ViewBindings.findChildViewById(rootView, id);
      if (buttonDoRotate == null) {
        break missingId;
      }

      id = R.id.buttonShowCamera;
      AppCompatButton buttonShowCamera = ViewBindings.findChildViewById(rootView, id);
      if (buttonShowCamera == null) {
        break missingId;
      }

      id = R.id.buttonShowGallery;
      AppCompatButton buttonShowGallery = ViewBindings.findChildViewById(rootView, id);
      if (buttonShowGallery == null) {
        break missingId;
      }

      id = R.id.buttonShowStreetView;
      AppCompatButton buttonShowStreetView = ViewBindings.findChildViewById(rootView, id);
      if (buttonShowStreetView == null) {
        break missingId;
      }

      id = R.id.nextForm;
      // The nextForm id name is also bound in other form layouts. Here it is resolved only within
      // this rootView's descendants.
      AppCompatButton nextForm = ViewBindings.findChildViewById(rootView, id);
      if (nextForm == null) {
        break missingId;
      }

      id = R.id.photoControlView;
      // PhotoControlView is a custom class. The layout must declare this exact class or a subclass
      // under this id, otherwise the assignment throws ClassCastException.
      PhotoControlView photoControlView = ViewBindings.findChildViewById(rootView, id);
      if (photoControlView == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // Only reached once all seven views are non-null, which is what makes the @NonNull fields
      // hold.
      return new FragmentFormLoquisArtBinding((RelativeLayout) rootView, buttonDoRotate,
          buttonShowCamera, buttonShowGallery, buttonShowStreetView, nextForm, photoControlView,
          textTitle);
    }
    // id still holds the last value assigned before the break, which is the id of the view that
    // was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
