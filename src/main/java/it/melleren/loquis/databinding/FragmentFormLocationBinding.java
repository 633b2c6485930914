/*
 * Inflates or wraps the location form layout and keeps final, typed references to its next button,
 * tab strip and target image. inflate builds the tree from R.layout.fragment_form_location and
 * always ends in bind. bind finds the three children by id and fails on the first one missing. The
 * resulting object only reads views and holds no other state, so it lives as long as the caller
 * keeps it.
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

import com.google.android.material.tabs.TabLayout;

import it.melleren.loquis.R;

public final class FragmentFormLocationBinding implements ViewBinding {
  /**
   * Same instance given to bind; it is the view a caller attaches or returns, and the other fields
   * are its descendants.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatButton nextForm;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final ImageView targetImage;

  private FragmentFormLocationBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatButton nextForm, @NonNull TabLayout tabs,
      @NonNull ImageView targetImage) {
    this.rootView = rootView;
    this.nextForm = nextForm;
    this.tabs = tabs;
    this.targetImage = targetImage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFormLocationBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): detached root with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFormLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while forcing attach to false lets the root pick up layout params from parent
    // without being added yet. The conditional addView then attaches it, so a true flag with a
    // null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_form_location, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFormLocationBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the error.
    int id;
    // Lookup order is nextForm, tabs, targetImage. Whichever fails first supplies the id reported,
    // and later ones are not checked.
    missingId: {
      id = R.id.nextForm;
      AppCompatButton nextForm = ViewBindings.findChildViewById(rootView, id);
      if (nextForm == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.targetImage;
      // The result is assigned as ImageView, so a same-id view of an unrelated class throws
      // ClassCastException here.
      ImageView targetImage = ViewBindings.findChildViewById(rootView, id);
      if (targetImage == null) {
        break missingId;
      }

      // The cast of rootView is unchecked until this point, so a non-RelativeLayout root fails
      // only after all lookups pass.
      return new FragmentFormLocationBinding((RelativeLayout) rootView, nextForm, tabs,
          targetImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
