/*
 * View binding for the activity_adv layout: both inflate overloads end in bind, which looks up
 * eight required children by id and hands them, with the RelativeLayout root, to the private
 * constructor. The first id not found stops the lookup and is reported by resource name in a
 * NullPointerException, so the layout and these fields must stay in step.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;

public final class ActivityAdvBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView advImageView;

  @NonNull
  public final TextView advTextDescription;

  @NonNull
  public final TextView advTextView;

  @NonNull
  public final AppCompatButton buttonMore;

  @NonNull
  public final CardView cardAdvView;

  @NonNull
  public final ConstraintLayout cardAdvlayout;

  @NonNull
  public final TextView labelTimer;

  @NonNull
  public final TextView textTimer;

  /**
   * Private: instances come only from bind, after every child has been found.
   */
  private ActivityAdvBinding(@NonNull RelativeLayout rootView, @NonNull ImageView advImageView,
      @NonNull TextView advTextDescription, @NonNull TextView advTextView,
      @NonNull AppCompatButton buttonMore, @NonNull CardView cardAdvView,
      @NonNull ConstraintLayout cardAdvlayout, @NonNull TextView labelTimer,
      @NonNull TextView textTimer) {
    this.rootView = rootView;
    this.advImageView = advImageView;
    this.advTextDescription = advTextDescription;
    this.advTextView = advTextView;
    this.buttonMore = buttonMore;
    this.cardAdvView = cardAdvView;
    this.cardAdvlayout = cardAdvlayout;
    this.labelTimer = labelTimer;
    this.textTimer = textTimer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAdvBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root is inflated detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAdvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; attaching is done here instead, so parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_adv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAdvBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so after a break it names the missing view.
    int id;
    // Each failed lookup breaks out of this labelled block to the throw below; only a complete set
    // reaches the return.
    missingId: {
      id = R.id.advImageView;
      ImageView advImageView = ViewBindings.findChildViewById(rootView, id);
      if (advImageView == null) {
        break missingId;
      }

      id = R.id.advTextDescription;
      TextView advTextDescription = ViewBindings.findChildViewById(rootView, id);
      if (advTextDescription == null) {
        break missingId;
      }

      id = R.id.advTextView;
      TextView advTextView = ViewBindings.findChildViewById(rootView, id);
      if (advTextView == null) {
        break missingId;
      }

      id = R.id.buttonMore;
      AppCompatButton buttonMore = ViewBindings.findChildViewById(rootView, id);
      if (buttonMore == null) {
        break missingId;
      }

      id = R.id.cardAdvView;
      CardView cardAdvView = ViewBindings.findChildViewById(rootView, id);
      if (cardAdvView == null) {
        break missingId;
      }

      id = R.id.cardAdvlayout;
      ConstraintLayout cardAdvlayout = ViewBindings.findChildViewById(rootView, id);
      if (cardAdvlayout == null) {
        break missingId;
      }

      id = R.id.labelTimer;
      TextView labelTimer = ViewBindings.findChildViewById(rootView, id);
      if (labelTimer == null) {
        break missingId;
      }

      id = R.id.textTimer;
      TextView textTimer = ViewBindings.findChildViewById(rootView, id);
      if (textTimer == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a RelativeLayout.
      return new ActivityAdvBinding((RelativeLayout) rootView, advImageView, advTextDescription,
          advTextView, buttonMore, cardAdvView, cardAdvlayout, labelTimer, textTimer);
    }
    // getResourceName turns the id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
