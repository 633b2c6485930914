/*
 * Binds the search_list_row layout, whose root is a RelativeLayout, to ten required children. It
 * looks up the same IDs in the same order as PoiListRowBinding, but against a different layout
 * resource. inflate creates the tree and hands it to bind. bind returns a populated binding only
 * when every child exists; otherwise it throws and names the first absent ID. The fields are
 * final, so a binding stays tied to one row view.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;

public final class SearchListRowBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton buttonArrow;

  @NonNull
  public final ImageButton buttonPlay;

  @NonNull
  public final CardView card;

  @NonNull
  public final RelativeLayout cardLayout;

  @NonNull
  public final ImageView iconLock;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final RelativeLayout panel;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView textView3;

  /**
   * Private so that only bind creates instances, and only after confirming that every view exists.
   */
  private SearchListRowBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton buttonArrow,
      @NonNull ImageButton buttonPlay, @NonNull CardView card, @NonNull RelativeLayout cardLayout,
      @NonNull ImageView iconLock, @NonNull ImageView imageView, @NonNull RelativeLayout panel,
      @NonNull TextView textView1, @NonNull TextView textView2, @NonNull TextView textView3) {
    this.rootView = rootView;
    this.buttonArrow = buttonArrow;
    this.buttonPlay = buttonPlay;
    this.card = card;
    this.cardLayout = cardLayout;
    this.iconLock = iconLock;
    this.imageView = imageView;
    this.panel = panel;
    this.textView1 = textView1;
    this.textView2 = textView2;
    this.textView3 = textView3;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchListRowBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the row is neither attached nor given container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchListRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed for layout parameters only. Attaching is done below, so bind always
    // receives the row's own RelativeLayout.
    View root = inflater.inflate(R.layout.search_list_row, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchListRowBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its ID.
    int id;
    // For example, if buttonArrow is found but buttonPlay and iconLock are both missing, control
    // breaks out with id equal to R.id.buttonPlay. iconLock is never checked.
    missingId: {
      id = R.id.buttonArrow;
      ImageButton buttonArrow = ViewBindings.findChildViewById(rootView, id);
      if (buttonArrow == null) {
        break missingId;
      }

      id = R.id.buttonPlay;
      ImageButton buttonPlay = ViewBindings.findChildViewById(rootView, id);
      if (buttonPlay == null) {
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

      id = R.id.iconLock;
      ImageView iconLock = ViewBindings.findChildViewById(rootView, id);
      if (iconLock == null) {
        break missingId;
      }

      // imageView and textView1 to textView3 are read from the underscored IDs image_view and
      // text_view1 to text_view3, so the field names follow those IDs.
      id = R.id.image_view;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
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

      id = R.id.text_view3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root; another root type fails here with a
      // ClassCastException after all ten lookups succeed.
      return new SearchListRowBinding((RelativeLayout) rootView, buttonArrow, buttonPlay, card,
          cardLayout, iconLock, imageView, panel, textView1, textView2, textView3);
    }
    // For example, a missing play button is reported as "it.melleren.loquis:id/buttonPlay".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
