/*
 * Wraps the activity_myplaylists layout in a binding with typed fields for its app bar, tabs,
 * list, progress overlay and new-playlist button. inflate creates the view tree and passes its
 * root to bind. bind resolves each required descendant by id in a fixed order and stops at the
 * first one that is absent, throwing with that id's resource name. The root view is cast to
 * CoordinatorLayout and stored both as the binding root and as mainContent, so the layout's root
 * must be of that type.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;

import it.melleren.loquis.R;

public final class ActivityMyplaylistsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final CollapsingToolbarLayout collapsingToolbar;

  @NonNull
  public final RelativeLayout layoutProgress;

  /**
   * Not looked up by id: bind stores the root view here, so this is the same object getRoot()
   * returns.
   */
  @NonNull
  public final CoordinatorLayout mainContent;

  @NonNull
  public final AppCompatButton newPlaylistButton;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final TabItem userChannelsTabItem;

  /**
   * Private so that instances come only from bind, after every field has been found non-null.
   */
  private ActivityMyplaylistsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appbar, @NonNull CollapsingToolbarLayout collapsingToolbar,
      @NonNull RelativeLayout layoutProgress, @NonNull CoordinatorLayout mainContent,
      @NonNull AppCompatButton newPlaylistButton, @NonNull RecyclerView recyclerView,
      @NonNull TabLayout tabs, @NonNull TabItem userChannelsTabItem) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.collapsingToolbar = collapsingToolbar;
    this.layoutProgress = layoutProgress;
    this.mainContent = mainContent;
    this.newPlaylistButton = newPlaylistButton;
    this.recyclerView = recyclerView;
    this.tabs = tabs;
    this.userChannelsTabItem = userChannelsTabItem;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMyplaylistsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent false, parent only supplies layout params for the inflated root; with
   * true, the root is also added to parent, which must then be non-null.
   */
  @NonNull
  public static ActivityMyplaylistsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_myplaylists, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Example: if recycler_view is absent, id holds R.id.recycler_view when the block breaks, and
   * tabs and userChannelsTabItem are never searched for.
   */
  @NonNull
  public static ActivityMyplaylistsBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so a missing view can be reported by its resource name.
    int id;
    missingId: {
      id = R.id.appbar;
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.collapsing_toolbar;
      CollapsingToolbarLayout collapsingToolbar = ViewBindings.findChildViewById(rootView, id);
      if (collapsingToolbar == null) {
        break missingId;
      }

      id = R.id.layoutProgress;
      RelativeLayout layoutProgress = ViewBindings.findChildViewById(rootView, id);
      if (layoutProgress == null) {
        break missingId;
      }

      // Casting the root throws ClassCastException if it is not a CoordinatorLayout, before the
      // remaining lookups run.
      CoordinatorLayout mainContent = (CoordinatorLayout) rootView;

      id = R.id.newPlaylistButton;
      AppCompatButton newPlaylistButton = ViewBindings.findChildViewById(rootView, id);
      if (newPlaylistButton == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.userChannelsTabItem;
      TabItem userChannelsTabItem = ViewBindings.findChildViewById(rootView, id);
      if (userChannelsTabItem == null) {
        break missingId;
      }

      // Reached only when every lookup has succeeded; the root is cast again for the private
      // constructor.
      return new ActivityMyplaylistsBinding((CoordinatorLayout) rootView, appbar,
          collapsingToolbar, layoutProgress, mainContent, newPlaylistButton, recyclerView, tabs,
          userChannelsTabItem);
    }
    // Resolves the failing id to its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
