/*
 * Wraps the pre-login screen layout so callers get typed references to its views in one step
 * instead of looking each one up. The inflate methods turn the layout resource into a View and
 * hand it to bind. bind looks up each required child by id, builds the instance only when all
 * eleven are found, and otherwise throws naming the first missing id. After construction the
 * object just holds those references; getRoot returns the top-level ConstraintLayout that a
 * fragment would show.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;

public final class FragmentPreLoginBinding implements ViewBinding {
  /**
   * Top view of the bound tree, cast to ConstraintLayout in bind; it stays private and is reached
   * through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field refers to a view inside rootView's tree, found by id in bind; none can be
   * null because the constructor runs only after every lookup has succeeded.
   */
  @NonNull
  public final LinearLayout buttonBar;

  @NonNull
  public final ImageButton buttonFacebook;

  @NonNull
  public final ImageButton buttonGoogle;

  @NonNull
  public final ImageView buttonLoquis;

  @NonNull
  public final AppCompatButton buttonPasswordRecover;

  @NonNull
  public final AppCompatButton buttonRegister;

  @NonNull
  public final AppCompatButton buttonSkip;

  @NonNull
  public final TextView labelCaption;

  @NonNull
  public final TextView labelNotRegistered;

  @NonNull
  public final TextView labelPasswordRecover;

  @NonNull
  public final TextView labelSkip;

  /**
   * The constructor is private, so instances come only from bind, either directly or through
   * inflate.
   */
  private FragmentPreLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout buttonBar, @NonNull ImageButton buttonFacebook,
      @NonNull ImageButton buttonGoogle, @NonNull ImageView buttonLoquis,
      @NonNull AppCompatButton buttonPasswordRecover, @NonNull AppCompatButton buttonRegister,
      @NonNull AppCompatButton buttonSkip, @NonNull TextView labelCaption,
      @NonNull TextView labelNotRegistered, @NonNull TextView labelPasswordRecover,
      @NonNull TextView labelSkip) {
    this.rootView = rootView;
    this.buttonBar = buttonBar;
    this.buttonFacebook = buttonFacebook;
    this.buttonGoogle = buttonGoogle;
    this.buttonLoquis = buttonLoquis;
    this.buttonPasswordRecover = buttonPasswordRecover;
    this.buttonRegister = buttonRegister;
    this.buttonSkip = buttonSkip;
    this.labelCaption = labelCaption;
    this.labelNotRegistered = labelNotRegistered;
    this.labelPasswordRecover = labelPasswordRecover;
    this.labelSkip = labelSkip;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPreLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the inflated root gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPreLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching is asked for, so the returned View is
    // the layout's own root and not the parent; a non-null parent still supplies its layout
    // params.
    View root = inflater.inflate(R.layout.fragment_pre_login, parent, false);
    // Precondition: parent must be non-null when attachToParent is true, or addView on null throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPreLoginBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Any lookup that fails breaks out of this labeled block, skipping the return and reaching the
    // throw with id still holding the failed id.
    missingId: {
      id = R.id.buttonBar;
      LinearLayout buttonBar = ViewBindings.findChildViewById(rootView, id);
      if (buttonBar == null) {
        break missingId;
      }

      id = R.id.buttonFacebook;
      ImageButton buttonFacebook = ViewBindings.findChildViewById(rootView, id);
      if (buttonFacebook == null) {
        break missingId;
      }

      id = R.id.buttonGoogle;
      ImageButton buttonGoogle = ViewBindings.findChildViewById(rootView, id);
      if (buttonGoogle == null) {
        break missingId;
      }

      id = R.id.buttonLoquis;
      ImageView buttonLoquis = ViewBindings.findChildViewById(rootView, id);
      if (buttonLoquis == null) {
        break missingId;
      }

      id = R.id.buttonPasswordRecover;
      AppCompatButton buttonPasswordRecover = ViewBindings.findChildViewById(rootView, id);
      if (buttonPasswordRecover == null) {
        break missingId;
      }

      id = R.id.buttonRegister;
      AppCompatButton buttonRegister = ViewBindings.findChildViewById(rootView, id);
      if (buttonRegister == null) {
        break missingId;
      }

      id = R.id.buttonSkip;
      AppCompatButton buttonSkip = ViewBindings.findChildViewById(rootView, id);
      if (buttonSkip == null) {
        break missingId;
      }

      id = R.id.labelCaption;
      TextView labelCaption = ViewBindings.findChildViewById(rootView, id);
      if (labelCaption == null) {
        break missingId;
      }

      id = R.id.labelNotRegistered;
      TextView labelNotRegistered = ViewBindings.findChildViewById(rootView, id);
      if (labelNotRegistered == null) {
        break missingId;
      }

      id = R.id.labelPasswordRecover;
      TextView labelPasswordRecover = ViewBindings.findChildViewById(rootView, id);
      if (labelPasswordRecover == null) {
        break missingId;
      }

      id = R.id.labelSkip;
      TextView labelSkip = ViewBindings.findChildViewById(rootView, id);
      if (labelSkip == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new FragmentPreLoginBinding((ConstraintLayout) rootView, buttonBar, buttonFacebook,
          buttonGoogle, buttonLoquis, buttonPasswordRecover, buttonRegister, buttonSkip,
          labelCaption, labelNotRegistered, labelPasswordRecover, labelSkip);
    }
    // Because checks run in a fixed order, only the first failure is reported: if labelCaption and
    // labelSkip were both absent, the message names labelCaption's resource, given as
    // package:type/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
