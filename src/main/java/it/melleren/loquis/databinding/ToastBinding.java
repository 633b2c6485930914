package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * <pre>R.layout.toast</pre> XML file.
 * <p>
 * To get an instance of this class, call {@link ToastBinding#inflate(LayoutInflater)}, or
 * {@link ToastBinding#inflate(LayoutInflater, ViewGroup, boolean)}, or
 * {@link ToastBinding#bind(View)}.
 * <p>
 * While this class implements {@link ViewBinding}, the {@link ViewBinding#getRoot()} method
 * returns the root element of the corresponding layout file (which may be any
 * {@link android.view.ViewGroup} subclass, rather than a {@link RelativeLayout}.
 */
public final class ToastBinding implements ViewBinding {
  /**
   * Holds the root RelativeLayout of the toast layout with its card and text view. Both children
   * are required.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CardView card;

  @NonNull
  public final TextView textView;

  private ToastBinding(@NonNull RelativeLayout rootView, @NonNull CardView card,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.card = card;
    this.textView = textView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToastBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToastBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflation never attaches. If attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.toast, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * card is checked before textView, so if both are missing only card is named in the exception.
   */
  @NonNull
  public static ToastBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.card;
      CardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // Throws ClassCastException if the inflated root is not a RelativeLayout.
      return new ToastBinding((RelativeLayout) rootView, card, textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
