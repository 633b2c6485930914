/*
 * Binds the playlist_row layout: a RelativeLayout root holding a card, text views, image views and
 * an arrow button. The root itself is also exposed as a field. inflate builds the tree and passes
 * it to bind, which finds eleven children by ID in a fixed order. When all are present, bind
 * assembles the binding through the private constructor; otherwise it throws and names the first
 * absent ID. No field is reassigned after construction.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;

public final class PlaylistRowBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton buttonArrow;

  @NonNull
  public final CardView card;

  @NonNull
  public final RelativeLayout cardLayout;

  /**
   * container is not looked up by ID. It holds the same RelativeLayout object that getRoot
   * returns.
   */
  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final ImageView iconLock;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final LinearLayout row1;

  @NonNull
  public final TextView textLoquis;

  @NonNull
  public final TextView textPublic;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final ImageView viewColor;

  private PlaylistRowBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton buttonArrow,
      @NonNull CardView card, @NonNull RelativeLayout cardLayout,
      @NonNull RelativeLayout container, @NonNull ImageView iconLock,
      @NonNull ImageView imageView, @NonNull LinearLayout row1, @NonNull TextView textLoquis,
      @NonNull TextView textPublic, @NonNull TextView textView1, @NonNull TextView textView2,
      @NonNull ImageView viewColor) {
    this.rootView = rootView;
    this.buttonArrow = buttonArrow;
    this.card = card;
    this.cardLayout = cardLayout;
    this.container = container;
    this.iconLock = iconLock;
    this.imageView = imageView;
    this.row1 = row1;
    this.textLoquis = textLoquis;
    this.textPublic = textPublic;
    this.textView1 = textView1;
    this.textView2 = textView2;
    this.viewColor = viewColor;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlaylistRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlaylistRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so root is the layout's own RelativeLayout, which bind
    // casts and uses as both rootView and container.
    View root = inflater.inflate(R.layout.playlist_row, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or this throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlaylistRowBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its ID.
    int id;
    // For example, if card and cardLayout are both found but iconLock is not, control breaks out
    // with id equal to R.id.iconLock. The remaining seven lookups are skipped.
    missingId: {
      id = R.id.buttonArrow;
      ImageButton buttonArrow = ViewBindings.findChildViewById(rootView, id);
      if (buttonArrow == null) {
        break missingId;
      }

      id = R.id.card;
      CardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.cardLayout;
      RelativeLayout cardLayout = ViewBindings.findChildViewById(rootView, id);
      if (cardLayout == null) {
        break missingId;
      }

      // This cast runs in the middle of the lookups. A root that is not a RelativeLayout throws a
      // ClassCastException here, before iconLock and the later IDs are checked, so none of their
      // absences is reported.
      RelativeLayout container = (RelativeLayout) rootView;

      id = R.id.iconLock;
      ImageView iconLock = ViewBindings.findChildViewById(rootView, id);
      if (iconLock == null) {
        break missingId;
      }

      // The field imageView is filled from R.id.image_view, so renaming the ID in the layout also
      // changes which field name the binding exposes.
      id = R.id.image_view;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.row1;
      LinearLayout row1 = ViewBindings.findChildViewById(rootView, id);
      if (row1 == null) {
        break missingId;
      }

      id = R.id.textLoquis;
      TextView textLoquis = ViewBindings.findChildViewById(rootView, id);
      if (textLoquis == null) {
        break missingId;
      }

      id = R.id.textPublic;
      TextView textPublic = ViewBindings.findChildViewById(rootView, id);
      if (textPublic == null) {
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

      id = R.id.viewColor;
      ImageView viewColor = ViewBindings.findChildViewById(rootView, id);
      if (viewColor == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as container, so both refer to one
      // view.
      return new PlaylistRowBinding((RelativeLayout) rootView, buttonArrow, card, cardLayout,
          container, iconLock, imageView, row1, textLoquis, textPublic, textView1, textView2,
          viewColor);
    }
    // For example, a missing image_view is reported as "it.melleren.loquis:id/image_view".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
