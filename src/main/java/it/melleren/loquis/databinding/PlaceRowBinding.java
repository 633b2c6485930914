/*
 * Binds the place_row layout, whose root is a RelativeLayout, to four required children: an arrow
 * button, an inner panel and two text views. inflate creates the tree and hands it to bind. bind
 * resolves each child by ID and returns a binding only when all four exist. Otherwise it throws
 * and names the first missing ID.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;

public final class PlaceRowBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton buttonArrow;

  @NonNull
  public final RelativeLayout panel;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView textView2;

  private PlaceRowBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton buttonArrow,
      @NonNull RelativeLayout panel, @NonNull TextView textView1, @NonNull TextView textView2) {
    this.rootView = rootView;
    this.buttonArrow = buttonArrow;
    this.panel = panel;
    this.textView1 = textView1;
    this.textView2 = textView2;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlaceRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlaceRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches through the inflater, so the returned root is always this layout's
    // RelativeLayout. It is never the parent passed in.
    View root = inflater.inflate(R.layout.place_row, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlaceRowBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its ID.
    int id;
    // Lookup order decides what is reported. If both text_view1 and text_view2 are absent, only
    // text_view1 appears in the exception, because the block is left at the first failure.
    missingId: {
      id = R.id.buttonArrow;
      ImageButton buttonArrow = ViewBindings.findChildViewById(rootView, id);
      if (buttonArrow == null) {
        break missingId;
      }

      id = R.id.panel;
      RelativeLayout panel = ViewBindings.findChildViewById(rootView, id);
      if (panel == null) {
        break missingId;
      }

      id = R.id.text_view1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.text_view2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      // Casting the root to RelativeLayout means bind rejects a place_row tree whose root has been
      // changed to another layout type.
      return new PlaceRowBinding((RelativeLayout) rootView, buttonArrow, panel, textView1,
          textView2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
