/*
 * Holds direct, typed references to the views of the activity_edit_profile layout, so callers
 * reach its text fields, switches, save button, photo control and progress overlay without
 * repeated lookups. An instance comes from inflate, which builds the view tree and passes it to
 * bind, or from bind alone on a tree that already exists. bind looks up each required view in a
 * fixed order. It either returns a fully populated instance or throws if a view is absent, so
 * every public field is non-null once an instance exists.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;
import it.melleren.loquis.components.PhotoControlView;

/**
 * Every view field is final and set once by the private constructor, so a binding always reflects
 * the single tree it was created from; a new tree needs a new instance.
 */
public final class ActivityEditProfileBinding implements ViewBinding {
  /**
   * Kept private and handed out only by getRoot; bind obtains it by casting the view it was given,
   * so that view must be a RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText aboutme;

  @NonNull
  public final AppCompatButton buttonSave;

  @NonNull
  public final EditText email;

  @NonNull
  public final LinearLayout emailLoginForm;

  @NonNull
  public final EditText firstname;

  @NonNull
  public final EditText lastname;

  @NonNull
  public final RelativeLayout layoutProgress;

  @NonNull
  public final ScrollView loginForm;

  @NonNull
  public final PhotoControlView photoControlView;

  @NonNull
  public final EditText socialFacebook;

  @NonNull
  public final EditText socialInstagram;

  @NonNull
  public final EditText socialTwitter;

  @NonNull
  public final Switch swChannel;

  @NonNull
  public final Switch swEmail;

  @NonNull
  public final EditText username;

  @NonNull
  public final EditText website;

  /**
   * Private so that bind is the only way in, which guarantees each argument was looked up and
   * checked for null first.
   */
  private ActivityEditProfileBinding(@NonNull RelativeLayout rootView, @NonNull EditText aboutme,
      @NonNull AppCompatButton buttonSave, @NonNull EditText email,
      @NonNull LinearLayout emailLoginForm, @NonNull EditText firstname, @NonNull EditText lastname,
      @NonNull RelativeLayout layoutProgress, @NonNull ScrollView loginForm,
      @NonNull PhotoControlView photoControlView, @NonNull EditText socialFacebook,
      @NonNull EditText socialInstagram, @NonNull EditText socialTwitter, @NonNull Switch swChannel,
      @NonNull Switch swEmail, @NonNull EditText username, @NonNull EditText website) {
    this.rootView = rootView;
    this.aboutme = aboutme;
    this.buttonSave = buttonSave;
    this.email = email;
    this.emailLoginForm = emailLoginForm;
    this.firstname = firstname;
    this.lastname = lastname;
    this.layoutProgress = layoutProgress;
    this.loginForm = loginForm;
    this.photoControlView = photoControlView;
    this.socialFacebook = socialFacebook;
    this.socialInstagram = socialInstagram;
    this.socialTwitter = socialTwitter;
    this.swChannel = swChannel;
    this.swEmail = swEmail;
    this.username = username;
    this.website = website;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // The return type is narrower than the View declared by ViewBinding, so callers get
    // RelativeLayout methods without a cast.
    return rootView;
  }

  @NonNull
  public static ActivityEditProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached tree: with no parent, the root's layout_* attributes are not turned
    // into LayoutParams until it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEditProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build LayoutParams matching the
    // parent type while returning the inflated root itself rather than parent, which is what bind
    // must receive.
    View root = inflater.inflate(R.layout.activity_edit_profile, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, because it is dereferenced here with
      // no check.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEditProfileBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id before its lookup, so when a lookup returns null and the block is
    // left by break, id still names that view for the code after the block; the order of steps
    // decides which id is reported when several are absent.
    missingId: {
      id = R.id.aboutme;
      // findChildViewById searches the children of rootView, not rootView itself, and returns null
      // when no view with that id exists below it.
      EditText aboutme = ViewBindings.findChildViewById(rootView, R.id.aboutme);
      if (aboutme == null) {
        break missingId;
      }

      id = R.id.buttonSave;
      AppCompatButton buttonSave = ViewBindings.findChildViewById(rootView, R.id.buttonSave);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.email;
      EditText email = ViewBindings.findChildViewById(rootView, R.id.email);
      if (email == null) {
        break missingId;
      }

      id = R.id.email_login_form;
      LinearLayout emailLoginForm = ViewBindings.findChildViewById(rootView, R.id.email_login_form);
      if (emailLoginForm == null) {
        break missingId;
      }

      id = R.id.firstname;
      EditText firstname = ViewBindings.findChildViewById(rootView, R.id.firstname);
      if (firstname == null) {
        break missingId;
      }

      id = R.id.lastname;
      EditText lastname = ViewBindings.findChildViewById(rootView, R.id.lastname);
      if (lastname == null) {
        break missingId;
      }

      id = R.id.layoutProgress;
      RelativeLayout layoutProgress = ViewBindings.findChildViewById(rootView, R.id.layoutProgress);
      if (layoutProgress == null) {
        break missingId;
      }

      id = R.id.login_form;
      ScrollView loginForm = ViewBindings.findChildViewById(rootView, R.id.login_form);
      if (loginForm == null) {
        break missingId;
      }

      id = R.id.photoControlView;
      PhotoControlView photoControlView = ViewBindings.findChildViewById(rootView, R.id.photoControlView);
      if (photoControlView == null) {
        break missingId;
      }

      id = R.id.socialFacebook;
      EditText socialFacebook = ViewBindings.findChildViewById(rootView, R.id.socialFacebook);
      if (socialFacebook == null) {
        break missingId;
      }

      id = R.id.socialInstagram;
      EditText socialInstagram = ViewBindings.findChildViewById(rootView, R.id.socialInstagram);
      if (socialInstagram == null) {
        break missingId;
      }

      id = R.id.socialTwitter;
      EditText socialTwitter = ViewBindings.findChildViewById(rootView, R.id.socialTwitter);
      if (socialTwitter == null) {
        break missingId;
      }

      id = R.id.swChannel;
      Switch swChannel = ViewBindings.findChildViewById(rootView, R.id.swChannel);
      if (swChannel == null) {
        break missingId;
      }

      id = R.id.swEmail;
      Switch swEmail = ViewBindings.findChildViewById(rootView, R.id.swEmail);
      if (swEmail == null) {
        break missingId;
      }

      id = R.id.username;
      EditText username = ViewBindings.findChildViewById(rootView, R.id.username);
      if (username == null) {
        break missingId;
      }

      id = R.id.website;
      EditText website = ViewBindings.findChildViewById(rootView, R.id.website);
      if (website == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeeded; the cast of rootView fails with
      // ClassCastException if the layout's root is not a RelativeLayout.
      return new ActivityEditProfileBinding((RelativeLayout) rootView, aboutme, buttonSave, email,
          emailLoginForm, firstname, lastname, layoutProgress, loginForm, photoControlView,
          socialFacebook, socialInstagram, socialTwitter, swChannel, swEmail, username, website);
    }
    // Produces the full resource name, for example "it.melleren.loquis:id/aboutme", so the message
    // names the view and not a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown instead of returning a partial binding, so no caller ever
    // holds an instance with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
