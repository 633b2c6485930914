/*
 * Holds typed references to the views of the fragment_playlist layout, so callers can reach them
 * without repeated lookups. Callers either use one of the inflate methods, which both end in bind,
 * or pass an already inflated tree straight to bind. bind looks up each required child by id and
 * only when every one is found hands them all to the private constructor, so an instance never
 * exists with a missing view. The root must be a CoordinatorLayout; it is stored privately for
 * getRoot and also exposed as mainContent.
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
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import it.melleren.loquis.R;

public final class FragmentPlaylistBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final TextView buttonAuthor;

  @NonNull
  public final AppCompatButton buttonDownload;

  @NonNull
  public final TextView buttonFollowers;

  @NonNull
  public final TextView buttonLoquis;

  @NonNull
  public final AppCompatButton buttonMap;

  @NonNull
  public final ImageButton buttonPlay;

  @NonNull
  public final TextView buttonReadMore;

  @NonNull
  public final AppCompatButton buttonShare;

  @NonNull
  public final ImageButton buttonSort;

  @NonNull
  public final AppCompatButton buttonStar;

  @NonNull
  public final ImageButton buttonStar2;

  @NonNull
  public final TextView buttonStatus;

  @NonNull
  public final AppCompatButton buyButton;

  @NonNull
  public final CardView cardAuthor;

  @NonNull
  public final CardView cardSearch;

  @NonNull
  public final CollapsingToolbarLayout collapsingToolbar;

  @NonNull
  public final TextView description;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final LinearLayout headerGradient;

  @NonNull
  public final ImageView imageAuthor;

  @NonNull
  public final TextView labelDescription;

  @NonNull
  public final RelativeLayout layoutProgress;

  @NonNull
  public final TextView link;

  @NonNull
  public final RelativeLayout lsearch;

  /**
   * Not looked up by id: bind assigns the root view itself here, so mainContent and getRoot()
   * refer to the same CoordinatorLayout.
   */
  @NonNull
  public final CoordinatorLayout mainContent;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView photo;

  @NonNull
  public final AppCompatButton promoButton;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final RelativeLayout row0;

  @NonNull
  public final SearchView search;

  /**
   * Private, so bind is the only way to build an instance and every argument has already been
   * checked for null there; the constructor itself only stores references and checks nothing.
   */
  private FragmentPlaylistBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appbar,
      @NonNull TextView buttonAuthor, @NonNull AppCompatButton buttonDownload,
      @NonNull TextView buttonFollowers, @NonNull TextView buttonLoquis,
      @NonNull AppCompatButton buttonMap, @NonNull ImageButton buttonPlay,
      @NonNull TextView buttonReadMore, @NonNull AppCompatButton buttonShare,
      @NonNull ImageButton buttonSort, @NonNull AppCompatButton buttonStar,
      @NonNull ImageButton buttonStar2, @NonNull TextView buttonStatus,
      @NonNull AppCompatButton buyButton, @NonNull CardView cardAuthor,
      @NonNull CardView cardSearch, @NonNull CollapsingToolbarLayout collapsingToolbar,
      @NonNull TextView description, @NonNull LinearLayout header,
      @NonNull LinearLayout headerGradient, @NonNull ImageView imageAuthor,
      @NonNull TextView labelDescription, @NonNull RelativeLayout layoutProgress,
      @NonNull TextView link, @NonNull RelativeLayout lsearch,
      @NonNull CoordinatorLayout mainContent, @NonNull TextView name, @NonNull ImageView photo,
      @NonNull AppCompatButton promoButton, @NonNull RecyclerView recyclerView,
      @NonNull RelativeLayout row0, @NonNull SearchView search) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.buttonAuthor = buttonAuthor;
    this.buttonDownload = buttonDownload;
    this.buttonFollowers = buttonFollowers;
    this.buttonLoquis = buttonLoquis;
    this.buttonMap = buttonMap;
    this.buttonPlay = buttonPlay;
    this.buttonReadMore = buttonReadMore;
    this.buttonShare = buttonShare;
    this.buttonSort = buttonSort;
    this.buttonStar = buttonStar;
    this.buttonStar2 = buttonStar2;
    this.buttonStatus = buttonStatus;
    this.buyButton = buyButton;
    this.cardAuthor = cardAuthor;
    this.cardSearch = cardSearch;
    this.collapsingToolbar = collapsingToolbar;
    this.description = description;
    this.header = header;
    this.headerGradient = headerGradient;
    this.imageAuthor = imageAuthor;
    this.labelDescription = labelDescription;
    this.layoutProgress = layoutProgress;
    this.link = link;
    this.lsearch = lsearch;
    this.mainContent = mainContent;
    this.name = name;
    this.photo = photo;
    this.promoButton = promoButton;
    this.recyclerView = recyclerView;
    this.row0 = row0;
    this.search = search;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false so the inflater returns the layout's own root rather than the
    // parent, while a non-null parent is still used to build the root's layout params. Attaching
    // is then done by hand, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on both paths after any attaching, so if a required view is absent the exception
    // is thrown with the root already added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentPlaylistBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported in the exception below.
    int id;
    missingId: {
      id = R.id.appbar;
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.buttonAuthor;
      TextView buttonAuthor = ViewBindings.findChildViewById(rootView, id);
      if (buttonAuthor == null) {
        break missingId;
      }

      id = R.id.buttonDownload;
      AppCompatButton buttonDownload = ViewBindings.findChildViewById(rootView, id);
      if (buttonDownload == null) {
        break missingId;
      }

      id = R.id.buttonFollowers;
      TextView buttonFollowers = ViewBindings.findChildViewById(rootView, id);
      if (buttonFollowers == null) {
        break missingId;
      }

      id = R.id.buttonLoquis;
      TextView buttonLoquis = ViewBindings.findChildViewById(rootView, id);
      if (buttonLoquis == null) {
        break missingId;
      }

      id = R.id.buttonMap;
      AppCompatButton buttonMap = ViewBindings.findChildViewById(rootView, id);
      if (buttonMap == null) {
        break missingId;
      }

      id = R.id.buttonPlay;
      ImageButton buttonPlay = ViewBindings.findChildViewById(rootView, id);
      if (buttonPlay == null) {
        break missingId;
      }

      id = R.id.buttonReadMore;
      TextView buttonReadMore = ViewBindings.findChildViewById(rootView, id);
      if (buttonReadMore == null) {
        break missingId;
      }

      id = R.id.buttonShare;
      AppCompatButton buttonShare = ViewBindings.findChildViewById(rootView, id);
      if (buttonShare == null) {
        break missingId;
      }

      id = R.id.buttonSort;
      ImageButton buttonSort = ViewBindings.findChildViewById(rootView, id);
      if (buttonSort == null) {
        break missingId;
      }

      // Field names are the ids in camel case, so buttonStar is bound to button_star; searching
      // the layout for a field needs the underscored id. This view must be an AppCompatButton,
      // while button_star2 below must be an ImageButton.
      id = R.id.button_star;
      AppCompatButton buttonStar = ViewBindings.findChildViewById(rootView, id);
      if (buttonStar == null) {
        break missingId;
      }

      id = R.id.button_star2;
      ImageButton buttonStar2 = ViewBindings.findChildViewById(rootView, id);
      if (buttonStar2 == null) {
        break missingId;
      }

      id = R.id.buttonStatus;
      TextView buttonStatus = ViewBindings.findChildViewById(rootView, id);
      if (buttonStatus == null) {
        break missingId;
      }

      id = R.id.buyButton;
      AppCompatButton buyButton = ViewBindings.findChildViewById(rootView, id);
      if (buyButton == null) {
        break missingId;
      }

      id = R.id.card_author;
      CardView cardAuthor = ViewBindings.findChildViewById(rootView, id);
      if (cardAuthor == null) {
        break missingId;
      }

      id = R.id.card_search;
      CardView cardSearch = ViewBindings.findChildViewById(rootView, id);
      if (cardSearch == null) {
        break missingId;
      }

      id = R.id.collapsing_toolbar;
      CollapsingToolbarLayout collapsingToolbar = ViewBindings.findChildViewById(rootView, id);
      if (collapsingToolbar == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.header_gradient;
      LinearLayout headerGradient = ViewBindings.findChildViewById(rootView, id);
      if (headerGradient == null) {
        break missingId;
      }

      id = R.id.imageAuthor;
      ImageView imageAuthor = ViewBindings.findChildViewById(rootView, id);
      if (imageAuthor == null) {
        break missingId;
      }

      id = R.id.labelDescription;
      TextView labelDescription = ViewBindings.findChildViewById(rootView, id);
      if (labelDescription == null) {
        break missingId;
      }

      id = R.id.layoutProgress;
      RelativeLayout layoutProgress = ViewBindings.findChildViewById(rootView, id);
      if (layoutProgress == null) {
        break missingId;
      }

      id = R.id.link;
      TextView link = ViewBindings.findChildViewById(rootView, id);
      if (link == null) {
        break missingId;
      }

      id = R.id.lsearch;
      RelativeLayout lsearch = ViewBindings.findChildViewById(rootView, id);
      if (lsearch == null) {
        break missingId;
      }

      // The root is taken as mainContent by cast rather than by lookup; a root that is not a
      // CoordinatorLayout throws ClassCastException here, but only after every earlier lookup has
      // succeeded.
      CoordinatorLayout mainContent = (CoordinatorLayout) rootView;

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.photo;
      ImageView photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.promoButton;
      AppCompatButton promoButton = ViewBindings.findChildViewById(rootView, id);
      if (promoButton == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.row0;
      RelativeLayout row0 = ViewBindings.findChildViewById(rootView, id);
      if (row0 == null) {
        break missingId;
      }

      id = R.id.search;
      SearchView search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      // Reached only when all lookups returned non-null; rootView is cast again here for the
      // private root field.
      return new FragmentPlaylistBinding((CoordinatorLayout) rootView, appbar, buttonAuthor,
          buttonDownload, buttonFollowers, buttonLoquis, buttonMap, buttonPlay, buttonReadMore,
          buttonShare, buttonSort, buttonStar, buttonStar2, buttonStatus, buyButton, cardAuthor,
          cardSearch, collapsingToolbar, description, header, headerGradient, imageAuthor,
          labelDescription, layoutProgress, link, lsearch, mainContent, name, photo, promoButton,
          recyclerView, row0, search);
    }
    // Runs only after a break; getResourceName turns the numeric id into its full resource name,
    // with package, type and entry, so the message says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null means callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
