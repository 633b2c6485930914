/*
 * Wraps a view tree inflated from the photocontrol_view_x layout and exposes its eight required
 * child views as final fields, with the ConstraintLayout root returned by getRoot. Both inflate
 * overloads end in bind, which looks up each child by ID in a fixed order. It then either builds
 * the instance through the private constructor or throws. The fields are final, so one binding
 * stays tied to the single view tree it was bound to.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;
import it.melleren.loquis.components.OverlayImageView;

public final class PhotocontrolViewXBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RelativeLayout bottomPanel;

  @NonNull
  public final ImageButton buttonBin;

  @NonNull
  public final ImageButton buttonGallery;

  @NonNull
  public final ImageButton buttonPhoto;

  @NonNull
  public final ImageButton buttonRotate;

  @NonNull
  public final ImageButton buttonStreetView;

  /**
   * The view under R.id.imageOverlay must be the app's OverlayImageView; any other type makes the
   * assignment in bind fail with a ClassCastException instead of the missing-view error.
   */
  @NonNull
  public final OverlayImageView imageOverlay;

  @NonNull
  public final ImageView imageView;

  /**
   * Only bind calls this, and only after every lookup has returned a non-null view, so no field of
   * a built binding is null.
   */
  private PhotocontrolViewXBinding(@NonNull ConstraintLayout rootView,
      @NonNull RelativeLayout bottomPanel, @NonNull ImageButton buttonBin,
      @NonNull ImageButton buttonGallery, @NonNull ImageButton buttonPhoto,
      @NonNull ImageButton buttonRotate, @NonNull ImageButton buttonStreetView,
      @NonNull OverlayImageView imageOverlay, @NonNull ImageView imageView) {
    this.rootView = rootView;
    this.bottomPanel = bottomPanel;
    this.buttonBin = buttonBin;
    this.buttonGallery = buttonGallery;
    this.buttonPhoto = buttonPhoto;
    this.buttonRotate = buttonRotate;
    this.buttonStreetView = buttonStreetView;
    this.imageOverlay = imageOverlay;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotocontrolViewXBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no layout parameters from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotocontrolViewXBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching layout parameters. Attaching is
    // left false and done by addView below, so bind receives the layout's own root rather than the
    // parent.
    View root = inflater.inflate(R.layout.photocontrol_view_x, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true; otherwise this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotocontrolViewXBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its ID.
    int id;
    // Every break jumps past the return to the error code with id still set to the lookup that
    // failed. For example, if bottomPanel is found but buttonBin is not, id is R.id.buttonBin and
    // the later lookups never run.
    missingId: {
      id = R.id.bottomPanel;
      RelativeLayout bottomPanel = ViewBindings.findChildViewById(rootView, id);
      if (bottomPanel == null) {
        break missingId;
      }

      id = R.id.buttonBin;
      ImageButton buttonBin = ViewBindings.findChildViewById(rootView, id);
      if (buttonBin == null) {
        break missingId;
      }

      id = R.id.buttonGallery;
      ImageButton buttonGallery = ViewBindings.findChildViewById(rootView, id);
      if (buttonGallery == null) {
        break missingId;
      }

      id = R.id.buttonPhoto;
      ImageButton buttonPhoto = ViewBindings.findChildViewById(rootView, id);
      if (buttonPhoto == null) {
        break missingId;
      }

      id = R.id.buttonRotate;
      ImageButton buttonRotate = ViewBindings.findChildViewById(rootView, id);
      if (buttonRotate == null) {
        break missingId;
      }

      id = R.id.buttonStreetView;
      ImageButton buttonStreetView = ViewBindings.findChildViewById(rootView, id);
      if (buttonStreetView == null) {
        break missingId;
      }

      id = R.id.imageOverlay;
      OverlayImageView imageOverlay = ViewBindings.findChildViewById(rootView, id);
      if (imageOverlay == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; another root type fails here
      // only after all eight lookups have succeeded.
      return new PhotocontrolViewXBinding((ConstraintLayout) rootView, bottomPanel, buttonBin,
          buttonGallery, buttonPhoto, buttonRotate, buttonStreetView, imageOverlay, imageView);
    }
    // getResourceName gives the qualified form, for example "it.melleren.loquis:id/buttonBin".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
