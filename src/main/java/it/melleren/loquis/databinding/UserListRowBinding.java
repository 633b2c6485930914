/*
 * Holds typed references to the views of the user_list_row layout: a RelativeLayout root and eight
 * children found under it. Both inflate methods inflate the layout without attaching it, add it to
 * the parent by hand if asked, and then pass the root to bind. bind looks up each child by id in a
 * fixed order and builds the instance only when every lookup succeeds. The first missing id stops
 * the lookups and is reported by resource name in a NullPointerException.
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

/**
 * A view binding type which allows you to reference the inflated contents of the
 * <pre>R.layout.user_list_row</pre> XML file.
 * <p>
 * To get an instance of this class, call {@link UserListRowBinding#inflate(LayoutInflater)}, or
 * {@link UserListRowBinding#inflate(LayoutInflater, ViewGroup, boolean)}, or
 * {@link UserListRowBinding#bind(View)}.
 * <p>
 * While this class implements {@link ViewBinding}, the {@link ViewBinding#getRoot()} method
 * returns the root element of the corresponding layout file (which may be any
 * {@link android.view.ViewGroup} subclass, rather than a {@link RelativeLayout}.
 */
public final class UserListRowBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the view it is given to RelativeLayout, so a layout whose root
   * is another type fails there with ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView author;

  @NonNull
  public final ImageButton buttonArrow;

  @NonNull
  public final CardView card;

  @NonNull
  public final RelativeLayout cardLayout;

  /**
   * Typed as plain View, so any widget carrying this id satisfies the lookup.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView shortname;

  private UserListRowBinding(@NonNull RelativeLayout rootView, @NonNull TextView author,
      @NonNull ImageButton buttonArrow, @NonNull CardView card,
      @NonNull RelativeLayout cardLayout, @NonNull View divider, @NonNull ImageView icon,
      @NonNull TextView name, @NonNull TextView shortname) {
    this.rootView = rootView;
    this.author = author;
    this.buttonArrow = buttonArrow;
    this.card = card;
    this.cardLayout = cardLayout;
    this.divider = divider;
    this.icon = icon;
    this.name = name;
    this.shortname = shortname;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UserListRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root's layout parameters declared in XML are not applied until
    // some parent later adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UserListRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false even when attaching is requested, because inflating with attach
    // true would return the parent rather than this layout's root. The parent is still passed so
    // the root gets layout parameters generated for it.
    View root = inflater.inflate(R.layout.user_list_row, parent, false);
    if (attachToParent) {
      // With attachToParent true the parent must be non-null, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UserListRowBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id for the error message.
    int id;
    // id always holds the last id tried. For example, if author and buttonArrow are found but card
    // is not, the break leaves id as R.id.card, and the error names card.
    missingId: {
      id = R.id.author;
      TextView author = ViewBindings.findChildViewById(rootView, id);
      if (author == null) {
        break missingId;
      }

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

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.shortname;
      TextView shortname = ViewBindings.findChildViewById(rootView, id);
      if (shortname == null) {
        break missingId;
      }

      // Reached only when all eight lookups returned non-null.
      return new UserListRowBinding((RelativeLayout) rootView, author, buttonArrow, card,
          cardLayout, divider, icon, name, shortname);
    }
    // Converts the numeric id into its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
