/*
 * Inflates or wraps the channels screen layout and keeps typed, final references to its search
 * card, search field and list, so callers avoid repeated id lookups. Both inflate overloads build
 * the tree from R.layout.fragment_channels and pass it to bind. Callers that already hold an
 * inflated tree call bind directly. bind looks up each child by id, casts the root to
 * RelativeLayout and builds the instance, so every field points into the same tree that getRoot
 * returns.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;

public final class FragmentChannelsBinding implements ViewBinding {
  /**
   * The exact view passed to bind, narrowed to RelativeLayout; getRoot hands it back unchanged.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CardView cardSearch;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SearchView search;

  private FragmentChannelsBinding(@NonNull RelativeLayout rootView, @NonNull CardView cardSearch,
      @NonNull RecyclerView recyclerView, @NonNull SearchView search) {
    this.rootView = rootView;
    this.cardSearch = cardSearch;
    this.recyclerView = recyclerView;
    this.search = search;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChannelsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params from a container and is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChannelsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation here never attaches, and the optional add below does that. If attachToParent is
    // true but parent is null, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_channels, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChannelsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the error.
    int id;
    // Any failed lookup breaks to the throw after the block. The checks run in the order below, so
    // if both recycler_view and search are absent, only recycler_view is reported.
    missingId: {
      id = R.id.card_search;
      // A view with this id but another type fails with ClassCastException at this assignment, not
      // with the error below.
      CardView cardSearch = ViewBindings.findChildViewById(rootView, id);
      if (cardSearch == null) {
        break missingId;
      }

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

      // Reached only when all three lookups succeed. A root that is not a RelativeLayout still
      // fails here with ClassCastException.
      return new FragmentChannelsBinding((RelativeLayout) rootView, cardSearch, recyclerView,
          search);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
