/*
 * Gives typed access to the views of the activity_full_player layout: the row of image buttons, a
 * card with an inner ConstraintLayout and image, the seek bar, and the title, channel and timer
 * text views. inflate creates the tree from that layout and passes it to bind; bind may also be
 * called on a tree built elsewhere. bind resolves eighteen required views one by one. It either
 * returns an instance in which every field is set or throws, naming the first view it could not
 * find.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;

/**
 * Instances are immutable holders: no field is reassigned after construction, so a binding stays
 * tied to one view tree.
 */
public final class ActivityFullPlayerBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot; it is the rootView passed to bind, cast to
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout actionsLayout;

  @NonNull
  public final ImageButton buttonForward;

  @NonNull
  public final ImageButton buttonLike;

  @NonNull
  public final ImageButton buttonLocation;

  @NonNull
  public final ImageButton buttonNext;

  @NonNull
  public final ImageButton buttonPlay;

  @NonNull
  public final ImageButton buttonRewind;

  @NonNull
  public final ImageButton buttonShare;

  @NonNull
  public final CardView card;

  @NonNull
  public final ConstraintLayout cardlayout;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView textChannel;

  @NonNull
  public final TextView textLabelNext;

  @NonNull
  public final TextView textTimer;

  @NonNull
  public final TextView textTimerDuration;

  @NonNull
  public final TextView textTitle;

  @NonNull
  public final TextView textTitleNext;

  private ActivityFullPlayerBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout actionsLayout, @NonNull ImageButton buttonForward,
      @NonNull ImageButton buttonLike, @NonNull ImageButton buttonLocation,
      @NonNull ImageButton buttonNext, @NonNull ImageButton buttonPlay,
      @NonNull ImageButton buttonRewind, @NonNull ImageButton buttonShare, @NonNull CardView card,
      @NonNull ConstraintLayout cardlayout, @NonNull ImageView imageView,
      @NonNull SeekBar seekBar, @NonNull TextView textChannel, @NonNull TextView textLabelNext,
      @NonNull TextView textTimer, @NonNull TextView textTimerDuration, @NonNull TextView textTitle,
      @NonNull TextView textTitleNext) {
    this.rootView = rootView;
    this.actionsLayout = actionsLayout;
    this.buttonForward = buttonForward;
    this.buttonLike = buttonLike;
    this.buttonLocation = buttonLocation;
    this.buttonNext = buttonNext;
    this.buttonPlay = buttonPlay;
    this.buttonRewind = buttonRewind;
    this.buttonShare = buttonShare;
    this.card = card;
    this.cardlayout = cardlayout;
    this.imageView = imageView;
    this.seekBar = seekBar;
    this.textChannel = textChannel;
    this.textLabelNext = textLabelNext;
    this.textTimer = textTimer;
    this.textTimerDuration = textTimerDuration;
    this.textTitle = textTitle;
    this.textTitleNext = textTitleNext;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Typed as RelativeLayout, narrower than ViewBinding's View, so no cast is needed by callers.
    return rootView;
  }

  @NonNull
  public static ActivityFullPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent; the root's layout parameters from XML are then not applied until it
    // is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFullPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when the caller wants attaching, so the inflater returns the
    // inflated root rather than parent; parent is used only to create matching LayoutParams, and
    // attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_full_player, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; with a null parent this call
      // throws.
      parent.addView(root);
    }
    // bind receives the inflated root, so lookups start below it whether or not it was attached.
    return bind(root);
  }

  @NonNull
  public static ActivityFullPlayerBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block acts as a single exit: any failed lookup breaks out with id already set to
    // the view that was missing, and the code after the block turns that id into an exception.
    missingId: {
      id = R.id.actionsLayout;
      // Returns null when no descendant of rootView has this id; the generic return type is
      // inferred from the local variable, so a view of another class under this id fails with
      // ClassCastException rather than null.
      LinearLayout actionsLayout = ViewBindings.findChildViewById(rootView, R.id.actionsLayout);
      if (actionsLayout == null) {
        break missingId;
      }

      id = R.id.buttonForward;
      ImageButton buttonForward = ViewBindings.findChildViewById(rootView, R.id.buttonForward);
      if (buttonForward == null) {
        break missingId;
      }

      id = R.id.buttonLike;
      ImageButton buttonLike = ViewBindings.findChildViewById(rootView, R.id.buttonLike);
      if (buttonLike == null) {
        break missingId;
      }

      id = R.id.buttonLocation;
      ImageButton buttonLocation = ViewBindings.findChildViewById(rootView, R.id.buttonLocation);
      if (buttonLocation == null) {
        break missingId;
      }

      id = R.id.buttonNext;
      ImageButton buttonNext = ViewBindings.findChildViewById(rootView, R.id.buttonNext);
      if (buttonNext == null) {
        break missingId;
      }

      id = R.id.buttonPlay;
      ImageButton buttonPlay = ViewBindings.findChildViewById(rootView, R.id.buttonPlay);
      if (buttonPlay == null) {
        break missingId;
      }

      id = R.id.buttonRewind;
      ImageButton buttonRewind = ViewBindings.findChildViewById(rootView, R.id.buttonRewind);
      if (buttonRewind == null) {
        break missingId;
      }

      id = R.id.buttonShare;
      ImageButton buttonShare = ViewBindings.findChildViewById(rootView, R.id.buttonShare);
      if (buttonShare == null) {
        break missingId;
      }

      id = R.id.card;
      CardView card = ViewBindings.findChildViewById(rootView, R.id.card);
      if (card == null) {
        break missingId;
      }

      id = R.id.cardlayout;
      ConstraintLayout cardlayout = ViewBindings.findChildViewById(rootView, R.id.cardlayout);
      if (cardlayout == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, R.id.imageView);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, R.id.seekBar);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.textChannel;
      TextView textChannel = ViewBindings.findChildViewById(rootView, R.id.textChannel);
      if (textChannel == null) {
        break missingId;
      }

      id = R.id.textLabelNext;
      TextView textLabelNext = ViewBindings.findChildViewById(rootView, R.id.textLabelNext);
      if (textLabelNext == null) {
        break missingId;
      }

      id = R.id.textTimer;
      TextView textTimer = ViewBindings.findChildViewById(rootView, R.id.textTimer);
      if (textTimer == null) {
        break missingId;
      }

      id = R.id.textTimerDuration;
      TextView textTimerDuration = ViewBindings.findChildViewById(rootView, R.id.textTimerDuration);
      if (textTimerDuration == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = ViewBindings.findChildViewById(rootView, R.id.textTitle);
      if (textTitle == null) {
        break missingId;
      }

      id = R.id.textTitleNext;
      TextView textTitleNext = ViewBindings.findChildViewById(rootView, R.id.textTitleNext);
      if (textTitleNext == null) {
        break missingId;
      }

      // Only reached after all eighteen lookups returned views; the RelativeLayout cast assumes
      // the layout's root element has that type.
      return new ActivityFullPlayerBinding((RelativeLayout) rootView, actionsLayout, buttonForward,
          buttonLike, buttonLocation, buttonNext, buttonPlay, buttonRewind, buttonShare, card,
          cardlayout, imageView, seekBar, textChannel, textLabelNext, textTimer, textTimerDuration,
          textTitle, textTitleNext);
    }
    // Turns the numeric id into its "package:id/name" form for the message, e.g.
    // "it.melleren.loquis:id/seekBar".
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning a binding with null fields, so callers never observe a partially
    // bound instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
