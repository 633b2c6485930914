/*
 * Connects the fragment_profile_playlists layout to typed fields. The inflate overloads build the
 * view tree and pass it to bind, and bind can also be used on an existing tree. bind resolves each
 * required view by ID and calls the private constructor only once all are found. The fields form
 * two parallel sets, each a RelativeLayout, a RecyclerView, a row RelativeLayout and a TextView,
 * next to a shared button, coordinator, linear layout and scroll view, and getRoot gives the
 * caller the top view.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;

/**
 * A view Binding object can inflate XML layout resources and provide type-safe references to the views within them.
 */
public final class FragmentProfilePlaylistsBinding implements ViewBinding {
  /**
   * Top of the bound tree, exposed only through getRoot. bind casts the root to ConstraintLayout
   * before storing it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton buttonEdit;

  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final RelativeLayout layoutFollowedplaylists;

  @NonNull
  public final RelativeLayout layoutMyplaylists;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final NestedScrollView nestedScrollView;

  @NonNull
  public final RecyclerView recycleViewFollowedplaylists;

  @NonNull
  public final RecyclerView recycleViewMyplaylists;

  @NonNull
  public final RelativeLayout rlRowfollowedplaylists;

  @NonNull
  public final RelativeLayout rlRowmyplaylists;

  @NonNull
  public final TextView textFollowedPlaylists;

  @NonNull
  public final TextView textMyPlaylists;

  /**
   * Private, so a binding can only come from bind, with every argument found. The argument order
   * must follow the call in bind, because same-typed parameters could be swapped without a compile
   * error.
   */
  private FragmentProfilePlaylistsBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton buttonEdit, @NonNull CoordinatorLayout coordinatorLayout,
      @NonNull RelativeLayout layoutFollowedplaylists, @NonNull RelativeLayout layoutMyplaylists,
      @NonNull LinearLayout linearLayout, @NonNull NestedScrollView nestedScrollView,
      @NonNull RecyclerView recycleViewFollowedplaylists,
      @NonNull RecyclerView recycleViewMyplaylists,
      @NonNull RelativeLayout rlRowfollowedplaylists, @NonNull RelativeLayout rlRowmyplaylists,
      @NonNull TextView textFollowedPlaylists, @NonNull TextView textMyPlaylists) {
    this.rootView = rootView;
    this.buttonEdit = buttonEdit;
    this.coordinatorLayout = coordinatorLayout;
    this.layoutFollowedplaylists = layoutFollowedplaylists;
    this.layoutMyplaylists = layoutMyplaylists;
    this.linearLayout = linearLayout;
    this.nestedScrollView = nestedScrollView;
    this.recycleViewFollowedplaylists = recycleViewFollowedplaylists;
    this.recycleViewMyplaylists = recycleViewMyplaylists;
    this.rlRowfollowedplaylists = rlRowfollowedplaylists;
    this.rlRowmyplaylists = rlRowmyplaylists;
    this.textFollowedPlaylists = textFollowedPlaylists;
    this.textMyPlaylists = textMyPlaylists;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfilePlaylistsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, so the caller must add getRoot to a parent
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfilePlaylistsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can make layout parameters for the root. false
    // keeps the root detached until the check below.
    View root = inflater.inflate(R.layout.fragment_profile_playlists, parent, false);
    // The root is added here, before bind, and parent must be non-null whenever attachToParent is
    // true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first required view that cannot be found under
   * rootView, and ClassCastException if rootView is not a ConstraintLayout.
   */
  @NonNull
  public static FragmentProfilePlaylistsBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      // Each id assignment comes before its lookup, so a break leaves id on the failing view. If
      // only rlRowmyplaylists were missing, the first nine lookups would succeed and the tenth
      // would break with id equal to R.id.rl_rowmyplaylists.
      id = R.id.buttonEdit;
      AppCompatButton buttonEdit = ViewBindings.findChildViewById(rootView, id);
      if (buttonEdit == null) {
        break missingId;
      }

      id = R.id.coordinatorLayout;
      CoordinatorLayout coordinatorLayout = ViewBindings.findChildViewById(rootView, id);
      if (coordinatorLayout == null) {
        break missingId;
      }

      id = R.id.layout_followedplaylists;
      RelativeLayout layoutFollowedplaylists = ViewBindings.findChildViewById(rootView, id);
      if (layoutFollowedplaylists == null) {
        break missingId;
      }

      id = R.id.layout_myplaylists;
      RelativeLayout layoutMyplaylists = ViewBindings.findChildViewById(rootView, id);
      if (layoutMyplaylists == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.nestedScrollView;
      NestedScrollView nestedScrollView = ViewBindings.findChildViewById(rootView, id);
      if (nestedScrollView == null) {
        break missingId;
      }

      id = R.id.recycle_view_followedplaylists;
      RecyclerView recycleViewFollowedplaylists = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewFollowedplaylists == null) {
        break missingId;
      }

      id = R.id.recycle_view_myplaylists;
      RecyclerView recycleViewMyplaylists = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewMyplaylists == null) {
        break missingId;
      }

      id = R.id.rl_rowfollowedplaylists;
      RelativeLayout rlRowfollowedplaylists = ViewBindings.findChildViewById(rootView, id);
      if (rlRowfollowedplaylists == null) {
        break missingId;
      }

      id = R.id.rl_rowmyplaylists;
      RelativeLayout rlRowmyplaylists = ViewBindings.findChildViewById(rootView, id);
      if (rlRowmyplaylists == null) {
        break missingId;
      }

      id = R.id.textFollowedPlaylists;
      TextView textFollowedPlaylists = ViewBindings.findChildViewById(rootView, id);
      if (textFollowedPlaylists == null) {
        break missingId;
      }

      id = R.id.textMyPlaylists;
      TextView textMyPlaylists = ViewBindings.findChildViewById(rootView, id);
      if (textMyPlaylists == null) {
        break missingId;
      }

      // Reached only once all twelve lookups have succeeded, so no field of the new binding is
      // null.
      return new FragmentProfilePlaylistsBinding((ConstraintLayout) rootView, buttonEdit,
          coordinatorLayout, layoutFollowedplaylists, layoutMyplaylists, linearLayout,
          nestedScrollView, recycleViewFollowedplaylists, recycleViewMyplaylists,
          rlRowfollowedplaylists, rlRowmyplaylists, textFollowedPlaylists, textMyPlaylists);
    }
    // id holds the failed lookup's ID, so the message reads, for example, "Missing required view
    // with ID: it.melleren.loquis:id/textMyPlaylists".
    String missingId = rootView.getResources().getResourceName(id);
    // The exception ends bind, so no partly bound object is ever returned to the caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
