/*
 * Wraps the profile screen layout so callers get typed references to its views in one step. The
 * inflate methods turn the layout resource into a View, and bind walks a fixed list of
 * twenty-eight child ids, one per public field. If every child is found, bind builds the instance
 * with the RelativeLayout root; the first missing id stops the walk and is reported by resource
 * name in a NullPointerException. The object keeps no state beyond these references, and getRoot
 * gives back the root for a fragment to display.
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
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;

public final class FragmentProfileBinding implements ViewBinding {
  /**
   * Top view of the bound tree, cast to RelativeLayout in bind and exposed only through getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Every public field below holds a child of rootView found by id in bind; all are non-null once
   * built, since construction happens only after the whole lookup list succeeds.
   */
  @NonNull
  public final TextView about;

  @NonNull
  public final ImageView avatar;

  @NonNull
  public final AppCompatButton buttonDelete;

  @NonNull
  public final AppCompatButton buttonEdit;

  /**
   * Declared as TextView, not AppCompatButton, so the view with this id only has to be some
   * TextView subclass; the same holds for buttonInstagram and buttonTwitter.
   */
  @NonNull
  public final TextView buttonFacebook;

  @NonNull
  public final AppCompatButton buttonFollowers;

  @NonNull
  public final AppCompatButton buttonFollowing;

  @NonNull
  public final TextView buttonInstagram;

  @NonNull
  public final AppCompatButton buttonLogout;

  @NonNull
  public final AppCompatButton buttonLoquis;

  @NonNull
  public final ImageButton buttonMore;

  @NonNull
  public final AppCompatButton buttonMyCategories;

  @NonNull
  public final AppCompatButton buttonMyLoquis;

  @NonNull
  public final AppCompatButton buttonMyPlaces;

  @NonNull
  public final TextView buttonTwitter;

  @NonNull
  public final LinearLayout buttonbar;

  @NonNull
  public final CardView card;

  @NonNull
  public final TextView dateAdded;

  @NonNull
  public final TextView email;

  @NonNull
  public final TextView followedchannels;

  /**
   * A RelativeLayout inside the tree, separate from rootView even though both have the same type.
   */
  @NonNull
  public final RelativeLayout header;

  @NonNull
  public final LinearLayout headerProfile;

  @NonNull
  public final LinearLayout layoutSocial;

  @NonNull
  public final NestedScrollView nestedScrollView;

  @NonNull
  public final TextView release;

  @NonNull
  public final TextView shortname;

  @NonNull
  public final TextView username;

  @NonNull
  public final TextView website;

  /**
   * Private, so the only way to obtain an instance is bind, directly or through inflate; arguments
   * are stored in the same order bind passes them.
   */
  private FragmentProfileBinding(@NonNull RelativeLayout rootView, @NonNull TextView about,
      @NonNull ImageView avatar, @NonNull AppCompatButton buttonDelete,
      @NonNull AppCompatButton buttonEdit, @NonNull TextView buttonFacebook,
      @NonNull AppCompatButton buttonFollowers, @NonNull AppCompatButton buttonFollowing,
      @NonNull TextView buttonInstagram, @NonNull AppCompatButton buttonLogout,
      @NonNull AppCompatButton buttonLoquis, @NonNull ImageButton buttonMore,
      @NonNull AppCompatButton buttonMyCategories, @NonNull AppCompatButton buttonMyLoquis,
      @NonNull AppCompatButton buttonMyPlaces, @NonNull TextView buttonTwitter,
      @NonNull LinearLayout buttonbar, @NonNull CardView card, @NonNull TextView dateAdded,
      @NonNull TextView email, @NonNull TextView followedchannels, @NonNull RelativeLayout header,
      @NonNull LinearLayout headerProfile, @NonNull LinearLayout layoutSocial,
      @NonNull NestedScrollView nestedScrollView, @NonNull TextView release,
      @NonNull TextView shortname, @NonNull TextView username, @NonNull TextView website) {
    this.rootView = rootView;
    this.about = about;
    this.avatar = avatar;
    this.buttonDelete = buttonDelete;
    this.buttonEdit = buttonEdit;
    this.buttonFacebook = buttonFacebook;
    this.buttonFollowers = buttonFollowers;
    this.buttonFollowing = buttonFollowing;
    this.buttonInstagram = buttonInstagram;
    this.buttonLogout = buttonLogout;
    this.buttonLoquis = buttonLoquis;
    this.buttonMore = buttonMore;
    this.buttonMyCategories = buttonMyCategories;
    this.buttonMyLoquis = buttonMyLoquis;
    this.buttonMyPlaces = buttonMyPlaces;
    this.buttonTwitter = buttonTwitter;
    this.buttonbar = buttonbar;
    this.card = card;
    this.dateAdded = dateAdded;
    this.email = email;
    this.followedchannels = followedchannels;
    this.header = header;
    this.headerProfile = headerProfile;
    this.layoutSocial = layoutSocial;
    this.nestedScrollView = nestedScrollView;
    this.release = release;
    this.shortname = shortname;
    this.username = username;
    this.website = website;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with no attaching leaves the root detached and without layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so the result is the layout root itself; if inflate
    // attached, it would return the parent and bind would search the wrong tree.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    // When attachToParent is true, parent must be non-null, or addView on null throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // A lookup that fails breaks out of this block, skips the constructor call and goes to the
    // throw with id set to the failed id.
    missingId: {
      id = R.id.about;
      TextView about = ViewBindings.findChildViewById(rootView, id);
      if (about == null) {
        break missingId;
      }

      id = R.id.avatar;
      // The result is assigned to the declared view type; if the view found under this id is of an
      // unrelated type, the assignment throws ClassCastException rather than the missing-view
      // error.
      ImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.buttonDelete;
      AppCompatButton buttonDelete = ViewBindings.findChildViewById(rootView, id);
      if (buttonDelete == null) {
        break missingId;
      }

      id = R.id.buttonEdit;
      AppCompatButton buttonEdit = ViewBindings.findChildViewById(rootView, id);
      if (buttonEdit == null) {
        break missingId;
      }

      id = R.id.buttonFacebook;
      TextView buttonFacebook = ViewBindings.findChildViewById(rootView, id);
      if (buttonFacebook == null) {
        break missingId;
      }

      id = R.id.buttonFollowers;
      AppCompatButton buttonFollowers = ViewBindings.findChildViewById(rootView, id);
      if (buttonFollowers == null) {
        break missingId;
      }

      id = R.id.buttonFollowing;
      AppCompatButton buttonFollowing = ViewBindings.findChildViewById(rootView, id);
      if (buttonFollowing == null) {
        break missingId;
      }

      id = R.id.buttonInstagram;
      TextView buttonInstagram = ViewBindings.findChildViewById(rootView, id);
      if (buttonInstagram == null) {
        break missingId;
      }

      id = R.id.buttonLogout;
      AppCompatButton buttonLogout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLogout == null) {
        break missingId;
      }

      id = R.id.buttonLoquis;
      AppCompatButton buttonLoquis = ViewBindings.findChildViewById(rootView, id);
      if (buttonLoquis == null) {
        break missingId;
      }

      id = R.id.buttonMore;
      ImageButton buttonMore = ViewBindings.findChildViewById(rootView, id);
      if (buttonMore == null) {
        break missingId;
      }

      id = R.id.buttonMyCategories;
      AppCompatButton buttonMyCategories = ViewBindings.findChildViewById(rootView, id);
      if (buttonMyCategories == null) {
        break missingId;
      }

      id = R.id.buttonMyLoquis;
      AppCompatButton buttonMyLoquis = ViewBindings.findChildViewById(rootView, id);
      if (buttonMyLoquis == null) {
        break missingId;
      }

      id = R.id.buttonMyPlaces;
      AppCompatButton buttonMyPlaces = ViewBindings.findChildViewById(rootView, id);
      if (buttonMyPlaces == null) {
        break missingId;
      }

      id = R.id.buttonTwitter;
      TextView buttonTwitter = ViewBindings.findChildViewById(rootView, id);
      if (buttonTwitter == null) {
        break missingId;
      }

      id = R.id.buttonbar;
      LinearLayout buttonbar = ViewBindings.findChildViewById(rootView, id);
      if (buttonbar == null) {
        break missingId;
      }

      id = R.id.card;
      CardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      // The id's resource name uses an underscore, while the field is camel case; header_profile
      // maps to headerProfile the same way.
      id = R.id.date_added;
      TextView dateAdded = ViewBindings.findChildViewById(rootView, id);
      if (dateAdded == null) {
        break missingId;
      }

      id = R.id.email;
      TextView email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.followedchannels;
      TextView followedchannels = ViewBindings.findChildViewById(rootView, id);
      if (followedchannels == null) {
        break missingId;
      }

      id = R.id.header;
      RelativeLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.header_profile;
      LinearLayout headerProfile = ViewBindings.findChildViewById(rootView, id);
      if (headerProfile == null) {
        break missingId;
      }

      id = R.id.layoutSocial;
      LinearLayout layoutSocial = ViewBindings.findChildViewById(rootView, id);
      if (layoutSocial == null) {
        break missingId;
      }

      id = R.id.nestedScrollView;
      NestedScrollView nestedScrollView = ViewBindings.findChildViewById(rootView, id);
      if (nestedScrollView == null) {
        break missingId;
      }

      id = R.id.release;
      TextView release = ViewBindings.findChildViewById(rootView, id);
      if (release == null) {
        break missingId;
      }

      id = R.id.shortname;
      TextView shortname = ViewBindings.findChildViewById(rootView, id);
      if (shortname == null) {
        break missingId;
      }

      id = R.id.username;
      TextView username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      id = R.id.website;
      TextView website = ViewBindings.findChildViewById(rootView, id);
      if (website == null) {
        break missingId;
      }

      // The cast requires the layout root to be a RelativeLayout; another root type throws
      // ClassCastException even when all children were found.
      return new FragmentProfileBinding((RelativeLayout) rootView, about, avatar, buttonDelete,
          buttonEdit, buttonFacebook, buttonFollowers, buttonFollowing, buttonInstagram, buttonLogout,
          buttonLoquis, buttonMore, buttonMyCategories, buttonMyLoquis, buttonMyPlaces, buttonTwitter,
          buttonbar, card, dateAdded, email, followedchannels, header, headerProfile, layoutSocial,
          nestedScrollView, release, shortname, username, website);
    }
    // Only the first failure in lookup order is reported: if both about and website were missing,
    // the message names about, since it is checked first. getResourceName returns the
    // package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
