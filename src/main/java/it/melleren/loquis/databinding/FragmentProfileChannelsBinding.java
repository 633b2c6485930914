/*
 * Connects the fragment_profile_channels layout to typed fields, so callers reach its views
 * without doing their own ID lookups. Either inflate overload builds the view tree and hands it to
 * bind, or a caller passes an existing tree straight to bind. bind resolves each required view by
 * ID and calls the private constructor only after all are found, and the constructor stores them
 * in final fields. The fields come in four parallel sets, each with a RelativeLayout, a
 * RecyclerView, a row RelativeLayout and a TextView, beside a shared button, coordinator, linear
 * layout and scroll view. getRoot returns the tree's top view for the caller to display.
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
public final class FragmentProfileChannelsBinding implements ViewBinding {
  /**
   * Top of the bound tree, kept private and reached through getRoot. It is a ConstraintLayout
   * because bind casts the passed root to that type before storing it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton buttonEdit;

  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final RelativeLayout layoutFollowedchannels;

  @NonNull
  public final RelativeLayout layoutMychannels;

  @NonNull
  public final RelativeLayout layoutOfflinechannels;

  @NonNull
  public final RelativeLayout layoutPurchasedchannels;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final NestedScrollView nestedScrollView;

  @NonNull
  public final RecyclerView recycleViewFollowedchannels;

  @NonNull
  public final RecyclerView recycleViewMychannels;

  @NonNull
  public final RecyclerView recycleViewOfflinechannels;

  @NonNull
  public final RecyclerView recycleViewPurchasedchannels;

  @NonNull
  public final RelativeLayout rlRowfollowedchannels;

  @NonNull
  public final RelativeLayout rlRowmychannels;

  @NonNull
  public final RelativeLayout rlRowofflinechannels;

  @NonNull
  public final RelativeLayout rlRowpurchasedchannels;

  @NonNull
  public final TextView textFollowedChannels;

  @NonNull
  public final TextView textMyChannels;

  @NonNull
  public final TextView textOfflineChannels;

  @NonNull
  public final TextView textPurchasedChannels;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so none of the arguments is
   * null. The argument order must match the call in bind, because several parameters share a type
   * and a swapped pair would still compile.
   */
  private FragmentProfileChannelsBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton buttonEdit, @NonNull CoordinatorLayout coordinatorLayout,
      @NonNull RelativeLayout layoutFollowedchannels, @NonNull RelativeLayout layoutMychannels,
      @NonNull RelativeLayout layoutOfflinechannels,
      @NonNull RelativeLayout layoutPurchasedchannels, @NonNull LinearLayout linearLayout,
      @NonNull NestedScrollView nestedScrollView,
      @NonNull RecyclerView recycleViewFollowedchannels,
      @NonNull RecyclerView recycleViewMychannels,
      @NonNull RecyclerView recycleViewOfflinechannels,
      @NonNull RecyclerView recycleViewPurchasedchannels,
      @NonNull RelativeLayout rlRowfollowedchannels, @NonNull RelativeLayout rlRowmychannels,
      @NonNull RelativeLayout rlRowofflinechannels,
      @NonNull RelativeLayout rlRowpurchasedchannels, @NonNull TextView textFollowedChannels,
      @NonNull TextView textMyChannels, @NonNull TextView textOfflineChannels,
      @NonNull TextView textPurchasedChannels) {
    this.rootView = rootView;
    this.buttonEdit = buttonEdit;
    this.coordinatorLayout = coordinatorLayout;
    this.layoutFollowedchannels = layoutFollowedchannels;
    this.layoutMychannels = layoutMychannels;
    this.layoutOfflinechannels = layoutOfflinechannels;
    this.layoutPurchasedchannels = layoutPurchasedchannels;
    this.linearLayout = linearLayout;
    this.nestedScrollView = nestedScrollView;
    this.recycleViewFollowedchannels = recycleViewFollowedchannels;
    this.recycleViewMychannels = recycleViewMychannels;
    this.recycleViewOfflinechannels = recycleViewOfflinechannels;
    this.recycleViewPurchasedchannels = recycleViewPurchasedchannels;
    this.rlRowfollowedchannels = rlRowfollowedchannels;
    this.rlRowmychannels = rlRowmychannels;
    this.rlRowofflinechannels = rlRowofflinechannels;
    this.rlRowpurchasedchannels = rlRowpurchasedchannels;
    this.textFollowedChannels = textFollowedChannels;
    this.textMyChannels = textMyChannels;
    this.textOfflineChannels = textOfflineChannels;
    this.textPurchasedChannels = textPurchasedChannels;
  }

  /**
   * Returns the same ConstraintLayout that was given to bind, typed narrowly so callers need no
   * cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root gets no layout parameters from a parent
   * until the caller adds getRoot somewhere itself.
   */
  @NonNull
  public static FragmentProfileChannelsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout and, if asked, adds its root to parent. When attachToParent is true,
   * parent must be non-null, because parent.addView is then called on it.
   */
  @NonNull
  public static FragmentProfileChannelsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout parameters for the root from parent
    // without attaching it yet. Any attaching happens as a separate step below.
    View root = inflater.inflate(R.layout.fragment_profile_channels, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so the views are looked up in the finished tree.
    return bind(root);
  }

  /**
   * Binds to a view tree already inflated from this layout, for example one a fragment obtained
   * elsewhere. It throws NullPointerException naming the first missing view, and
   * ClassCastException if rootView is not a ConstraintLayout.
   */
  @NonNull
  public static FragmentProfileChannelsBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      // id is set before each lookup so that, on a break, it names the view that failed. With a
      // layout lacking only textOfflineChannels, the first eighteen lookups succeed, the
      // nineteenth sets id to R.id.textOfflineChannels and breaks, and the message names that ID.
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

      id = R.id.layout_followedchannels;
      RelativeLayout layoutFollowedchannels = ViewBindings.findChildViewById(rootView, id);
      if (layoutFollowedchannels == null) {
        break missingId;
      }

      id = R.id.layout_mychannels;
      RelativeLayout layoutMychannels = ViewBindings.findChildViewById(rootView, id);
      if (layoutMychannels == null) {
        break missingId;
      }

      id = R.id.layout_offlinechannels;
      RelativeLayout layoutOfflinechannels = ViewBindings.findChildViewById(rootView, id);
      if (layoutOfflinechannels == null) {
        break missingId;
      }

      id = R.id.layout_purchasedchannels;
      RelativeLayout layoutPurchasedchannels = ViewBindings.findChildViewById(rootView, id);
      if (layoutPurchasedchannels == null) {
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

      id = R.id.recycle_view_followedchannels;
      RecyclerView recycleViewFollowedchannels = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewFollowedchannels == null) {
        break missingId;
      }

      id = R.id.recycle_view_mychannels;
      RecyclerView recycleViewMychannels = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewMychannels == null) {
        break missingId;
      }

      id = R.id.recycle_view_offlinechannels;
      RecyclerView recycleViewOfflinechannels = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewOfflinechannels == null) {
        break missingId;
      }

      id = R.id.recycle_view_purchasedchannels;
      RecyclerView recycleViewPurchasedchannels = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewPurchasedchannels == null) {
        break missingId;
      }

      id = R.id.rl_rowfollowedchannels;
      RelativeLayout rlRowfollowedchannels = ViewBindings.findChildViewById(rootView, id);
      if (rlRowfollowedchannels == null) {
        break missingId;
      }

      id = R.id.rl_rowmychannels;
      RelativeLayout rlRowmychannels = ViewBindings.findChildViewById(rootView, id);
      if (rlRowmychannels == null) {
        break missingId;
      }

      id = R.id.rl_rowofflinechannels;
      RelativeLayout rlRowofflinechannels = ViewBindings.findChildViewById(rootView, id);
      if (rlRowofflinechannels == null) {
        break missingId;
      }

      id = R.id.rl_rowpurchasedchannels;
      RelativeLayout rlRowpurchasedchannels = ViewBindings.findChildViewById(rootView, id);
      if (rlRowpurchasedchannels == null) {
        break missingId;
      }

      id = R.id.textFollowedChannels;
      TextView textFollowedChannels = ViewBindings.findChildViewById(rootView, id);
      if (textFollowedChannels == null) {
        break missingId;
      }

      id = R.id.textMyChannels;
      TextView textMyChannels = ViewBindings.findChildViewById(rootView, id);
      if (textMyChannels == null) {
        break missingId;
      }

      id = R.id.textOfflineChannels;
      TextView textOfflineChannels = ViewBindings.findChildViewById(rootView, id);
      if (textOfflineChannels == null) {
        break missingId;
      }

      id = R.id.textPurchasedChannels;
      TextView textPurchasedChannels = ViewBindings.findChildViewById(rootView, id);
      if (textPurchasedChannels == null) {
        break missingId;
      }

      // Reached only when every lookup found a view. The cast assumes the root of this layout is a
      // ConstraintLayout, and any other root type fails here with ClassCastException.
      return new FragmentProfileChannelsBinding((ConstraintLayout) rootView, buttonEdit,
          coordinatorLayout, layoutFollowedchannels, layoutMychannels, layoutOfflinechannels,
          layoutPurchasedchannels, linearLayout, nestedScrollView, recycleViewFollowedchannels,
          recycleViewMychannels, recycleViewOfflinechannels, recycleViewPurchasedchannels,
          rlRowfollowedchannels, rlRowmychannels, rlRowofflinechannels, rlRowpurchasedchannels,
          textFollowedChannels, textMyChannels, textOfflineChannels, textPurchasedChannels);
    }
    // id still holds the ID whose lookup failed. getResourceName gives the "package:type/entry"
    // form, for example "it.melleren.loquis:id/buttonEdit", for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception ends bind before a binding is created, so callers never receive a binding with
    // a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
