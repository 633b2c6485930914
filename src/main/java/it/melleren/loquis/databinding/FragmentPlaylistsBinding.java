/*
 * Holds typed references to the six views of the fragment_playlists layout, built the same way:
 * the inflate methods inflate the layout and pass it to bind, which looks up every required child
 * and constructs an instance only when all are present. The CoordinatorLayout root is kept for
 * getRoot and also exposed as mainContent.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;

public final class FragmentPlaylistsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final CardView cardSearch;

  @NonNull
  public final LinearLayout footer;

  @NonNull
  public final RelativeLayout layoutProgress;

  /**
   * Same object as the root returned by getRoot; bind assigns it by casting rather than looking it
   * up.
   */
  @NonNull
  public final CoordinatorLayout mainContent;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SearchView search;

  private FragmentPlaylistsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CardView cardSearch, @NonNull LinearLayout footer,
      @NonNull RelativeLayout layoutProgress, @NonNull CoordinatorLayout mainContent,
      @NonNull RecyclerView recyclerView, @NonNull SearchView search) {
    this.rootView = rootView;
    this.cardSearch = cardSearch;
    this.footer = footer;
    this.layoutProgress = layoutProgress;
    this.mainContent = mainContent;
    this.recyclerView = recyclerView;
    this.search = search;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlaylistsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlaylistsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the layout's own root is returned, then attaches by hand; attachToParent
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_playlists, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlaylistsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported in the exception below.
    int id;
    // Lookups run in the order card_search, footer, layoutProgress, recycler_view, search; the
    // first absent one leaves its id in id, so a missing footer reports R.id.footer even if later
    // views are also absent.
    missingId: {
      id = R.id.card_search;
      CardView cardSearch = ViewBindings.findChildViewById(rootView, id);
      if (cardSearch == null) {
        break missingId;
      }

      id = R.id.footer;
      LinearLayout footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.layoutProgress;
      RelativeLayout layoutProgress = ViewBindings.findChildViewById(rootView, id);
      if (layoutProgress == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a CoordinatorLayout, reached only once the
      // first three lookups succeed.
      CoordinatorLayout mainContent = (CoordinatorLayout) rootView;

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.search;
      SearchView search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      return new FragmentPlaylistsBinding((CoordinatorLayout) rootView, cardSearch, footer,
          layoutProgress, mainContent, recyclerView, search);
    }
    // Only reached after a break; the resource name of the missing id makes up the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
