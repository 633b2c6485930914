/*
 * Binds the fragment_poilist layout, whose root is a RelativeLayout, to typed fields for its
 * required child views. inflate creates the tree from the layout and passes its root to bind. bind
 * looks up each id in a fixed order and throws NullPointerException naming the first one it does
 * not find, so only a complete set reaches the private constructor. No field aliases the root,
 * which is reachable only through getRoot.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import it.melleren.loquis.R;

public final class FragmentPoilistBinding implements ViewBinding {
  /**
   * Same object that was passed to bind; bind casts it, so a root of another type fails with
   * ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton buttonSort;

  @NonNull
  public final CardView cardSearch;

  @NonNull
  public final LinearLayout footer;

  @NonNull
  public final RelativeLayout layoutProgress;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SearchView search;

  @NonNull
  public final TabLayout tabs;

  private FragmentPoilistBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton buttonSort, @NonNull CardView cardSearch,
      @NonNull LinearLayout footer, @NonNull RelativeLayout layoutProgress,
      @NonNull RecyclerView recyclerView, @NonNull SearchView search, @NonNull TabLayout tabs) {
    this.rootView = rootView;
    this.buttonSort = buttonSort;
    this.cardSearch = cardSearch;
    this.footer = footer;
    this.layoutProgress = layoutProgress;
    this.recyclerView = recyclerView;
    this.search = search;
    this.tabs = tabs;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPoilistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPoilistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that the returned view is the layout root; a non-null parent
    // only supplies layout params, and attaching happens next.
    View root = inflater.inflate(R.layout.fragment_poilist, parent, false);
    // A true flag with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPoilistBinding bind(@NonNull View rootView) {
    int id;
    // id keeps the last id tried, so after a break it names the failing view. For example, with no
    // tabs view, the six earlier lookups pass and the message names tabs.
    missingId: {
      id = R.id.buttonSort;
      ImageButton buttonSort = ViewBindings.findChildViewById(rootView, id);
      if (buttonSort == null) {
        break missingId;
      }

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

      // Only views under this binding's own rootView are searched, so an id name that is also used
      // in another layout does not clash.
      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.search;
      // Typed as the AppCompat SearchView, which does not extend the framework
      // android.widget.SearchView, so a framework SearchView with this id fails the cast.
      SearchView search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      return new FragmentPoilistBinding((RelativeLayout) rootView, buttonSort, cardSearch, footer,
          layoutProgress, recyclerView, search, tabs);
    }
    // Converts the numeric id into its package:type/entry resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
