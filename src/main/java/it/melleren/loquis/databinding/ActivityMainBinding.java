/*
 * Gives typed references to the parts of the activity_main layout: an app bar with a collapsing
 * toolbar, a swipe-to-refresh layout, a frame layout, a progress overlay, a bottom area, two
 * bottom navigation views and a mini player. inflate builds the tree and passes its root to bind,
 * or bind is called directly on an existing tree. bind looks up ten views by id in order and takes
 * one more, container, straight from the root. It returns a full instance or throws, naming the
 * first missing id.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import it.melleren.loquis.R;
import it.melleren.loquis.components.AudioPlayerView;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * rootView and container refer to the same CoordinatorLayout object, since bind passes the cast
   * root for both.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final LinearLayout bottomarea;

  /**
   * Not found by id: it is the root view itself, so it is always present once bind gets past its
   * cast.
   */
  @NonNull
  public final CoordinatorLayout container;

  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final RelativeLayout layoutProgress;

  @NonNull
  public final AudioPlayerView miniPlayer;

  @NonNull
  public final BottomNavigationView navView;

  @NonNull
  public final BottomNavigationView offlineNavView;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  /**
   * Private; bind is the single caller and passes every argument only after its null check.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull LinearLayout bottomarea, @NonNull CoordinatorLayout container,
      @NonNull FrameLayout frameLayout, @NonNull RelativeLayout layoutProgress,
      @NonNull AudioPlayerView miniPlayer, @NonNull BottomNavigationView navView,
      @NonNull BottomNavigationView offlineNavView, @NonNull SwipeRefreshLayout swipeRefreshLayout,
      @NonNull Toolbar toolbar, @NonNull CollapsingToolbarLayout toolbarLayout) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.bottomarea = bottomarea;
    this.container = container;
    this.frameLayout = frameLayout;
    this.layoutProgress = layoutProgress;
    this.miniPlayer = miniPlayer;
    this.navView = navView;
    this.offlineNavView = offlineNavView;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the inflated root instead of parent, while parent still shapes
    // its LayoutParams; attaching is done by hand afterwards and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.app_bar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, R.id.app_bar);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.bottomarea;
      LinearLayout bottomarea = ViewBindings.findChildViewById(rootView, R.id.bottomarea);
      if (bottomarea == null) {
        break missingId;
      }

      // The root is cast instead of looked up, because findChildViewById only searches below the
      // root and would never find it; this cast throws ClassCastException before the remaining
      // lookups if the root is not a CoordinatorLayout.
      CoordinatorLayout container = (CoordinatorLayout) rootView;

      id = R.id.frameLayout;
      FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, R.id.frameLayout);
      if (frameLayout == null) {
        break missingId;
      }

      id = R.id.layoutProgress;
      RelativeLayout layoutProgress = ViewBindings.findChildViewById(rootView, R.id.layoutProgress);
      if (layoutProgress == null) {
        break missingId;
      }

      id = R.id.mini_player;
      AudioPlayerView miniPlayer = ViewBindings.findChildViewById(rootView, R.id.mini_player);
      if (miniPlayer == null) {
        break missingId;
      }

      id = R.id.nav_view;
      BottomNavigationView navView = ViewBindings.findChildViewById(rootView, R.id.nav_view);
      if (navView == null) {
        break missingId;
      }

      id = R.id.offline_nav_view;
      // Both bottom navigation views are required; a tree holding only one of them makes bind
      // throw.
      BottomNavigationView offlineNavView = ViewBindings.findChildViewById(rootView, R.id.offline_nav_view);
      if (offlineNavView == null) {
        break missingId;
      }

      id = R.id.swipeRefreshLayout;
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, R.id.swipeRefreshLayout);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_layout;
      CollapsingToolbarLayout toolbarLayout = ViewBindings.findChildViewById(rootView, R.id.toolbar_layout);
      if (toolbarLayout == null) {
        break missingId;
      }

      // The root is cast a second time for the rootView field; both casts yield the same object.
      return new ActivityMainBinding((CoordinatorLayout) rootView, appBar, bottomarea, container,
          frameLayout, layoutProgress, miniPlayer, navView, offlineNavView, swipeRefreshLayout,
          toolbar, toolbarLayout);
    }
    // Yields the full name, such as "it.melleren.loquis:id/nav_view", for the first lookup that
    // failed.
    String missingId = rootView.getResources().getResourceName(id);
    // Any failure above leaves the block with id pointing at the failing lookup, and this
    // exception is the only way out in that case.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
