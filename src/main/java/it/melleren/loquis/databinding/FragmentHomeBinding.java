/*
 * Gives typed, non-null access to the views of the R.layout.fragment_home layout, whose root is a
 * NestedScrollView. A caller can inflate the layout through either inflate overload, and both end
 * in bind, or it can pass an already inflated root straight to bind. bind looks up each child view
 * by its R.id in a fixed order and stops at the first one it cannot find, throwing a
 * NullPointerException that names that id. Only when every lookup succeeds does bind call the
 * private constructor, which stores each view in a public final field. The object holds nothing
 * but these view references, so all its state is fixed when bind returns.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;

/**
 * Implements ViewBinding so that code written against that interface can reach the root through
 * getRoot. The class is final and its constructor private, so bind is the only way to obtain an
 * instance.
 */
public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot. bind casts the view it receives to
   * NestedScrollView, so a root of any other type fails with a ClassCastException. This field is
   * private, but the same object is also exposed through the public nestedScrollView field.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final AppCompatButton buttonFind;

  @NonNull
  public final ImageButton buttonMicrophone;

  @NonNull
  public final AppCompatButton buttonRecord;

  /**
   * The layout fields come from ids spelled layout_ plus a suffix, with mixed capitalisation such
   * as layout_Authors beside layout_channels. Each field name is the id with the underscore
   * dropped and the following letter raised, so an id renamed in the XML no longer matches the
   * R.id reference used in bind.
   */
  @NonNull
  public final RelativeLayout layoutAuthors;

  @NonNull
  public final RelativeLayout layoutChannels;

  @NonNull
  public final RelativeLayout layoutCinema;

  @NonNull
  public final RelativeLayout layoutCircles;

  /**
   * Unlike the neighbouring layout fields, this one is a LinearLayout. If the view under
   * R.id.layout_find were of an unrelated type, bind would throw a ClassCastException at the
   * assignment instead of the missing-view exception.
   */
  @NonNull
  public final LinearLayout layoutFind;

  @NonNull
  public final RelativeLayout layoutFollowed;

  @NonNull
  public final RelativeLayout layoutHistory;

  @NonNull
  public final RelativeLayout layoutLongform;

  @NonNull
  public final RelativeLayout layoutMap;

  @NonNull
  public final RelativeLayout layoutMostliked;

  @NonNull
  public final RelativeLayout layoutMostpopular;

  @NonNull
  public final RelativeLayout layoutNear;

  @NonNull
  public final RelativeLayout layoutNearchannels;

  @NonNull
  public final RelativeLayout layoutNewest;

  @NonNull
  public final RelativeLayout layoutPlaces;

  @NonNull
  public final RelativeLayout layoutPlaylist;

  @NonNull
  public final RelativeLayout layoutPremium;

  @NonNull
  public final RelativeLayout layoutRecommended;

  @NonNull
  public final RelativeLayout layoutSelection;

  @NonNull
  public final RelativeLayout layoutTrend;

  @NonNull
  public final RelativeLayout layoutYourlikes;

  /**
   * Read from R.id.linearLayout, an id already in camel case, so the field name and the id are
   * spelled the same.
   */
  @NonNull
  public final LinearLayout linearLayout;

  /**
   * A FragmentContainerView under R.id.map. The binding keeps only the container view and does
   * nothing with any fragment placed inside it.
   */
  @NonNull
  public final FragmentContainerView map;

  /**
   * Typed as a TextView, so only TextView methods can be reached through this field, whatever
   * subclass the layout actually uses.
   */
  @NonNull
  public final TextView mapButton;

  /**
   * Not looked up by id: bind fills it with the root view itself, so this field and getRoot()
   * return the same object.
   */
  @NonNull
  public final NestedScrollView nestedScrollView;

  /**
   * Read from R.id.recycle_Recommended, which lacks the view_ segment that the other recycler ids
   * carry. Every RecyclerView field after this one is read from an id spelled recycle_view_ plus a
   * suffix.
   */
  @NonNull
  public final RecyclerView recycleRecommended;

  @NonNull
  public final RecyclerView recycleViewAuthors;

  @NonNull
  public final RecyclerView recycleViewBanners;

  @NonNull
  public final RecyclerView recycleViewChannels;

  @NonNull
  public final RecyclerView recycleViewCinema;

  @NonNull
  public final RecyclerView recycleViewCircles;

  @NonNull
  public final RecyclerView recycleViewFollowedchannels;

  @NonNull
  public final RecyclerView recycleViewLongform;

  @NonNull
  public final RecyclerView recycleViewMostliked;

  @NonNull
  public final RecyclerView recycleViewMostpopular;

  @NonNull
  public final RecyclerView recycleViewNearchannels;

  @NonNull
  public final RecyclerView recycleViewNewest;

  @NonNull
  public final RecyclerView recycleViewPlaces;

  @NonNull
  public final RecyclerView recycleViewPlaylists;

  @NonNull
  public final RecyclerView recycleViewPoi;

  @NonNull
  public final RecyclerView recycleViewPremiums;

  @NonNull
  public final RecyclerView recycleViewRecent;

  @NonNull
  public final RecyclerView recycleViewTrend;

  @NonNull
  public final RecyclerView recycleViewYourlikes;

  /**
   * The rlRow fields are RelativeLayouts read from ids beginning rl_row, mostly rl_row plus a
   * suffix. One exception, rl_row_followedchannels, has an extra underscore, and the lower-case
   * suffixes such as rl_rowmostliked keep their case in the field name.
   */
  @NonNull
  public final RelativeLayout rlRow1;

  @NonNull
  public final RelativeLayout rlRowAuthors;

  @NonNull
  public final RelativeLayout rlRowBanners;

  @NonNull
  public final RelativeLayout rlRowChannels;

  @NonNull
  public final RelativeLayout rlRowCinema;

  @NonNull
  public final RelativeLayout rlRowCircles;

  @NonNull
  public final RelativeLayout rlRowFollowedchannels;

  @NonNull
  public final RelativeLayout rlRowLongform;

  @NonNull
  public final RelativeLayout rlRowNearChannels;

  @NonNull
  public final RelativeLayout rlRowNewest;

  @NonNull
  public final RelativeLayout rlRowPlaces;

  @NonNull
  public final RelativeLayout rlRowPlaylists;

  @NonNull
  public final RelativeLayout rlRowPremium;

  @NonNull
  public final RelativeLayout rlRowRecent;

  @NonNull
  public final RelativeLayout rlRowRecommended;

  @NonNull
  public final RelativeLayout rlRowmostliked;

  @NonNull
  public final RelativeLayout rlRowmostpopular;

  @NonNull
  public final RelativeLayout rlRowtrend;

  @NonNull
  public final RelativeLayout rlRowyourlikes;

  /**
   * This is the androidx.appcompat SearchView, not android.widget.SearchView. The view under
   * R.id.search must be the appcompat class or a subclass of it, or the assignment in bind throws
   * a ClassCastException.
   */
  @NonNull
  public final SearchView search;

  /**
   * The seeall fields are TextViews read from ids spelled exactly like the field names. Any
   * TextView subclass in the layout passes the cast in bind.
   */
  @NonNull
  public final TextView seeallAuthors;

  @NonNull
  public final TextView seeallChannels;

  @NonNull
  public final TextView seeallCinema;

  @NonNull
  public final TextView seeallCircles;

  @NonNull
  public final TextView seeallEvents;

  @NonNull
  public final TextView seeallLatest;

  @NonNull
  public final TextView seeallLongform;

  @NonNull
  public final TextView seeallMostLiked;

  @NonNull
  public final TextView seeallNearChannels;

  @NonNull
  public final TextView seeallNewest;

  @NonNull
  public final TextView seeallPlaces;

  @NonNull
  public final TextView seeallPlaylists;

  @NonNull
  public final TextView seeallPoi;

  @NonNull
  public final TextView seeallPremium;

  @NonNull
  public final TextView seeallRecent;

  @NonNull
  public final TextView seeallRecommended;

  @NonNull
  public final TextView seeallTrend;

  @NonNull
  public final TextView seeallyourlikes;

  /**
   * The text fields are TextViews. Most are read from ids spelled like the field, but text_find,
   * text_findLoquis and text_view_explore use underscores that the field names drop.
   */
  @NonNull
  public final TextView textAuthors;

  @NonNull
  public final TextView textBecomeAuthor;

  @NonNull
  public final TextView textCinema;

  @NonNull
  public final TextView textCircles;

  @NonNull
  public final TextView textCreateFirstLoquis;

  @NonNull
  public final TextView textFind;

  @NonNull
  public final TextView textFindLoquis;

  @NonNull
  public final TextView textFollowedChannels;

  @NonNull
  public final TextView textHistory;

  @NonNull
  public final TextView textLongform;

  @NonNull
  public final TextView textMostLiked;

  @NonNull
  public final TextView textMostPopular;

  @NonNull
  public final TextView textNearBy;

  @NonNull
  public final TextView textNearChannels;

  @NonNull
  public final TextView textNewest;

  @NonNull
  public final TextView textPlaces;

  @NonNull
  public final TextView textPremium;

  @NonNull
  public final TextView textRecommended;

  @NonNull
  public final TextView textSuggestedBanners;

  @NonNull
  public final TextView textSuggestedChannels;

  @NonNull
  public final TextView textSuggestedPlaylists;

  @NonNull
  public final TextView textTrend;

  @NonNull
  public final TextView textViewExplore;

  @NonNull
  public final TextView textyourlikes;

  /**
   * Private and reached only from bind, which has already checked every argument except the root
   * for null. The constructor stores each argument unchanged with no checks of its own. The
   * parameter order must line up with the call in bind one for one: neighbouring parameters often
   * share a type, so a swapped pair would still compile and leave two fields pointing at each
   * other's views.
   */
  private FragmentHomeBinding(@NonNull NestedScrollView rootView, @NonNull AppCompatButton buttonFind,
      @NonNull ImageButton buttonMicrophone, @NonNull AppCompatButton buttonRecord,
      @NonNull RelativeLayout layoutAuthors, @NonNull RelativeLayout layoutChannels,
      @NonNull RelativeLayout layoutCinema, @NonNull RelativeLayout layoutCircles,
      @NonNull LinearLayout layoutFind, @NonNull RelativeLayout layoutFollowed,
      @NonNull RelativeLayout layoutHistory, @NonNull RelativeLayout layoutLongform,
      @NonNull RelativeLayout layoutMap, @NonNull RelativeLayout layoutMostliked,
      @NonNull RelativeLayout layoutMostpopular, @NonNull RelativeLayout layoutNear,
      @NonNull RelativeLayout layoutNearchannels, @NonNull RelativeLayout layoutNewest,
      @NonNull RelativeLayout layoutPlaces, @NonNull RelativeLayout layoutPlaylist,
      @NonNull RelativeLayout layoutPremium, @NonNull RelativeLayout layoutRecommended,
      @NonNull RelativeLayout layoutSelection, @NonNull RelativeLayout layoutTrend,
      @NonNull RelativeLayout layoutYourlikes, @NonNull LinearLayout linearLayout,
      @NonNull FragmentContainerView map, @NonNull TextView mapButton,
      @NonNull NestedScrollView nestedScrollView, @NonNull RecyclerView recycleRecommended,
      @NonNull RecyclerView recycleViewAuthors, @NonNull RecyclerView recycleViewBanners,
      @NonNull RecyclerView recycleViewChannels, @NonNull RecyclerView recycleViewCinema,
      @NonNull RecyclerView recycleViewCircles, @NonNull RecyclerView recycleViewFollowedchannels,
      @NonNull RecyclerView recycleViewLongform, @NonNull RecyclerView recycleViewMostliked,
      @NonNull RecyclerView recycleViewMostpopular, @NonNull RecyclerView recycleViewNearchannels,
      @NonNull RecyclerView recycleViewNewest, @NonNull RecyclerView recycleViewPlaces,
      @NonNull RecyclerView recycleViewPlaylists, @NonNull RecyclerView recycleViewPoi,
      @NonNull RecyclerView recycleViewPremiums, @NonNull RecyclerView recycleViewRecent,
      @NonNull RecyclerView recycleViewTrend, @NonNull RecyclerView recycleViewYourlikes,
      @NonNull RelativeLayout rlRow1, @NonNull RelativeLayout rlRowAuthors,
      @NonNull RelativeLayout rlRowBanners, @NonNull RelativeLayout rlRowChannels,
      @NonNull RelativeLayout rlRowCinema, @NonNull RelativeLayout rlRowCircles,
      @NonNull RelativeLayout rlRowFollowedchannels, @NonNull RelativeLayout rlRowLongform,
      @NonNull RelativeLayout rlRowNearChannels, @NonNull RelativeLayout rlRowNewest,
      @NonNull RelativeLayout rlRowPlaces, @NonNull RelativeLayout rlRowPlaylists,
      @NonNull RelativeLayout rlRowPremium, @NonNull RelativeLayout rlRowRecent,
      @NonNull RelativeLayout rlRowRecommended, @NonNull RelativeLayout rlRowmostliked,
      @NonNull RelativeLayout rlRowmostpopular, @NonNull RelativeLayout rlRowtrend,
      @NonNull RelativeLayout rlRowyourlikes, @NonNull SearchView search,
      @NonNull TextView seeallAuthors, @NonNull TextView seeallChannels,
      @NonNull TextView seeallCinema, @NonNull TextView seeallCircles,
      @NonNull TextView seeallEvents, @NonNull TextView seeallLatest,
      @NonNull TextView seeallLongform, @NonNull TextView seeallMostLiked,
      @NonNull TextView seeallNearChannels, @NonNull TextView seeallNewest,
      @NonNull TextView seeallPlaces, @NonNull TextView seeallPlaylists,
      @NonNull TextView seeallPoi, @NonNull TextView seeallPremium,
      @NonNull TextView seeallRecent, @NonNull TextView seeallRecommended,
      @NonNull TextView seeallTrend, @NonNull TextView seeallyourlikes,
      @NonNull TextView textAuthors, @NonNull TextView textBecomeAuthor,
      @NonNull TextView textCinema, @NonNull TextView textCircles,
      @NonNull TextView textCreateFirstLoquis, @NonNull TextView textFind,
      @NonNull TextView textFindLoquis, @NonNull TextView textFollowedChannels,
      @NonNull TextView textHistory, @NonNull TextView textLongform,
      @NonNull TextView textMostLiked, @NonNull TextView textMostPopular,
      @NonNull TextView textNearBy, @NonNull TextView textNearChannels,
      @NonNull TextView textNewest, @NonNull TextView textPlaces, @NonNull TextView textPremium,
      @NonNull TextView textRecommended, @NonNull TextView textSuggestedBanners,
      @NonNull TextView textSuggestedChannels, @NonNull TextView textSuggestedPlaylists,
      @NonNull TextView textTrend, @NonNull TextView textViewExplore,
      @NonNull TextView textyourlikes) {
    // rootView and nestedScrollView receive the same object from bind, so both fields always refer
    // to one view.
    this.rootView = rootView;
    this.buttonFind = buttonFind;
    this.buttonMicrophone = buttonMicrophone;
    this.buttonRecord = buttonRecord;
    this.layoutAuthors = layoutAuthors;
    this.layoutChannels = layoutChannels;
    this.layoutCinema = layoutCinema;
    this.layoutCircles = layoutCircles;
    this.layoutFind = layoutFind;
    this.layoutFollowed = layoutFollowed;
    this.layoutHistory = layoutHistory;
    this.layoutLongform = layoutLongform;
    this.layoutMap = layoutMap;
    this.layoutMostliked = layoutMostliked;
    this.layoutMostpopular = layoutMostpopular;
    this.layoutNear = layoutNear;
    this.layoutNearchannels = layoutNearchannels;
    this.layoutNewest = layoutNewest;
    this.layoutPlaces = layoutPlaces;
    this.layoutPlaylist = layoutPlaylist;
    this.layoutPremium = layoutPremium;
    this.layoutRecommended = layoutRecommended;
    this.layoutSelection = layoutSelection;
    this.layoutTrend = layoutTrend;
    this.layoutYourlikes = layoutYourlikes;
    this.linearLayout = linearLayout;
    this.map = map;
    this.mapButton = mapButton;
    this.nestedScrollView = nestedScrollView;
    this.recycleRecommended = recycleRecommended;
    this.recycleViewAuthors = recycleViewAuthors;
    this.recycleViewBanners = recycleViewBanners;
    this.recycleViewChannels = recycleViewChannels;
    this.recycleViewCinema = recycleViewCinema;
    this.recycleViewCircles = recycleViewCircles;
    this.recycleViewFollowedchannels = recycleViewFollowedchannels;
    this.recycleViewLongform = recycleViewLongform;
    this.recycleViewMostliked = recycleViewMostliked;
    this.recycleViewMostpopular = recycleViewMostpopular;
    this.recycleViewNearchannels = recycleViewNearchannels;
    this.recycleViewNewest = recycleViewNewest;
    this.recycleViewPlaces = recycleViewPlaces;
    this.recycleViewPlaylists = recycleViewPlaylists;
    this.recycleViewPoi = recycleViewPoi;
    this.recycleViewPremiums = recycleViewPremiums;
    this.recycleViewRecent = recycleViewRecent;
    this.recycleViewTrend = recycleViewTrend;
    this.recycleViewYourlikes = recycleViewYourlikes;
    this.rlRow1 = rlRow1;
    this.rlRowAuthors = rlRowAuthors;
    this.rlRowBanners = rlRowBanners;
    this.rlRowChannels = rlRowChannels;
    this.rlRowCinema = rlRowCinema;
    this.rlRowCircles = rlRowCircles;
    this.rlRowFollowedchannels = rlRowFollowedchannels;
    this.rlRowLongform = rlRowLongform;
    this.rlRowNearChannels = rlRowNearChannels;
    this.rlRowNewest = rlRowNewest;
    this.rlRowPlaces = rlRowPlaces;
    this.rlRowPlaylists = rlRowPlaylists;
    this.rlRowPremium = rlRowPremium;
    this.rlRowRecent = rlRowRecent;
    this.rlRowRecommended = rlRowRecommended;
    this.rlRowmostliked = rlRowmostliked;
    this.rlRowmostpopular = rlRowmostpopular;
    this.rlRowtrend = rlRowtrend;
    this.rlRowyourlikes = rlRowyourlikes;
    this.search = search;
    this.seeallAuthors = seeallAuthors;
    this.seeallChannels = seeallChannels;
    this.seeallCinema = seeallCinema;
    this.seeallCircles = seeallCircles;
    this.seeallEvents = seeallEvents;
    this.seeallLatest = seeallLatest;
    this.seeallLongform = seeallLongform;
    this.seeallMostLiked = seeallMostLiked;
    this.seeallNearChannels = seeallNearChannels;
    this.seeallNewest = seeallNewest;
    this.seeallPlaces = seeallPlaces;
    this.seeallPlaylists = seeallPlaylists;
    this.seeallPoi = seeallPoi;
    this.seeallPremium = seeallPremium;
    this.seeallRecent = seeallRecent;
    this.seeallRecommended = seeallRecommended;
    this.seeallTrend = seeallTrend;
    this.seeallyourlikes = seeallyourlikes;
    this.textAuthors = textAuthors;
    this.textBecomeAuthor = textBecomeAuthor;
    this.textCinema = textCinema;
    this.textCircles = textCircles;
    this.textCreateFirstLoquis = textCreateFirstLoquis;
    this.textFind = textFind;
    this.textFindLoquis = textFindLoquis;
    this.textFollowedChannels = textFollowedChannels;
    this.textHistory = textHistory;
    this.textLongform = textLongform;
    this.textMostLiked = textMostLiked;
    this.textMostPopular = textMostPopular;
    this.textNearBy = textNearBy;
    this.textNearChannels = textNearChannels;
    this.textNewest = textNewest;
    this.textPlaces = textPlaces;
    this.textPremium = textPremium;
    this.textRecommended = textRecommended;
    this.textSuggestedBanners = textSuggestedBanners;
    this.textSuggestedChannels = textSuggestedChannels;
    this.textSuggestedPlaylists = textSuggestedPlaylists;
    this.textTrend = textTrend;
    this.textViewExplore = textViewExplore;
    this.textyourlikes = textyourlikes;
  }

  /**
   * Narrows the ViewBinding return type to NestedScrollView, so callers get the root's concrete
   * type without a cast.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root is not attached to anything and gets no layout
   * parameters from a container. It behaves exactly like inflate(inflater, null, false).
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates fragment_home and binds it. When parent is non-null, the inflater uses it to build
   * the root's layout parameters, even when attachToParent is false.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so that the inflater returns the layout's own root rather than parent.
    // If true were passed, the returned view would be parent and the NestedScrollView cast in bind
    // would fail. Attaching is done by hand below instead.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // If attachToParent is true and parent is null, parent.addView throws a NullPointerException
    // before any view lookup happens.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root has been added, so if a view is missing and bind throws, root stays
    // attached to parent.
    return bind(root);
  }

  /**
   * Checks the tree under rootView and builds the binding. It also works on a tree inflated
   * elsewhere, provided that tree has the same ids and compatible view types. It fails with a
   * NullPointerException naming the first absent id, or with a ClassCastException when an id holds
   * a view of the wrong class or the root is not a NestedScrollView.
   */
  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it names the view that was not
    // found. It is declared outside the labeled block so the code after the block can still read
    // it.
    int id;
    // Labeled block: each failed lookup runs break missingId, which skips the constructor call and
    // jumps to the throw after the block. The block otherwise ends with a return, so the code
    // after it runs only when a view is missing.
    missingId: {
      // Lookups run in a fixed order and the first absent view ends the search, so only one
      // missing id is ever reported. For example, if both buttonMicrophone and buttonRecord are
      // absent, the message names buttonMicrophone alone.
      id = R.id.buttonFind;
      // findChildViewById returns a generic type, so assigning its result to AppCompatButton
      // inserts a cast. A view of an unrelated class under this id therefore throws a
      // ClassCastException here and never reaches the null check.
      AppCompatButton buttonFind = ViewBindings.findChildViewById(rootView, id);
      // A null result means no view with this id was found under rootView. Breaking out leaves id
      // set to R.id.buttonFind, which the message after the block reports.
      if (buttonFind == null) {
        break missingId;
      }

      // This lookup expects an ImageButton, unlike the two AppCompatButton lookups around it. An
      // AppCompatButton under this id would fail the cast, because AppCompatButton does not extend
      // ImageButton.
      id = R.id.buttonMicrophone;
      ImageButton buttonMicrophone = ViewBindings.findChildViewById(rootView, id);
      if (buttonMicrophone == null) {
        break missingId;
      }

      // Each step assigns id before its lookup. If that assignment were left out of any step, a
      // failure there would report the previous step's id instead.
      id = R.id.buttonRecord;
      AppCompatButton buttonRecord = ViewBindings.findChildViewById(rootView, id);
      if (buttonRecord == null) {
        break missingId;
      }

      // Resource ids are case sensitive. layout_Authors here and layout_channels in the next step
      // differ in capitalisation, and each must match the XML exactly for the lookup to succeed.
      id = R.id.layout_Authors;
      RelativeLayout layoutAuthors = ViewBindings.findChildViewById(rootView, id);
      if (layoutAuthors == null) {
        break missingId;
      }

      id = R.id.layout_channels;
      RelativeLayout layoutChannels = ViewBindings.findChildViewById(rootView, id);
      if (layoutChannels == null) {
        break missingId;
      }

      id = R.id.layout_Cinema;
      RelativeLayout layoutCinema = ViewBindings.findChildViewById(rootView, id);
      if (layoutCinema == null) {
        break missingId;
      }

      id = R.id.layout_Circles;
      RelativeLayout layoutCircles = ViewBindings.findChildViewById(rootView, id);
      if (layoutCircles == null) {
        break missingId;
      }

      // The only layout_ id cast to LinearLayout. Changing this view to a RelativeLayout in the
      // XML means changing the local variable, the field and the constructor parameter together.
      id = R.id.layout_find;
      LinearLayout layoutFind = ViewBindings.findChildViewById(rootView, id);
      if (layoutFind == null) {
        break missingId;
      }

      id = R.id.layout_followed;
      RelativeLayout layoutFollowed = ViewBindings.findChildViewById(rootView, id);
      if (layoutFollowed == null) {
        break missingId;
      }

      id = R.id.layout_history;
      RelativeLayout layoutHistory = ViewBindings.findChildViewById(rootView, id);
      if (layoutHistory == null) {
        break missingId;
      }

      id = R.id.layout_longform;
      RelativeLayout layoutLongform = ViewBindings.findChildViewById(rootView, id);
      if (layoutLongform == null) {
        break missingId;
      }

      // bind checks only that each id exists somewhere under rootView, not which parent holds it.
      // Moving layout_map or the map container to another place in the XML does not affect this
      // code as long as the ids and types stay the same.
      id = R.id.layout_map;
      RelativeLayout layoutMap = ViewBindings.findChildViewById(rootView, id);
      if (layoutMap == null) {
        break missingId;
      }

      id = R.id.layout_mostliked;
      RelativeLayout layoutMostliked = ViewBindings.findChildViewById(rootView, id);
      if (layoutMostliked == null) {
        break missingId;
      }

      id = R.id.layout_mostpopular;
      RelativeLayout layoutMostpopular = ViewBindings.findChildViewById(rootView, id);
      if (layoutMostpopular == null) {
        break missingId;
      }

      id = R.id.layout_near;
      RelativeLayout layoutNear = ViewBindings.findChildViewById(rootView, id);
      if (layoutNear == null) {
        break missingId;
      }

      id = R.id.layout_nearchannels;
      RelativeLayout layoutNearchannels = ViewBindings.findChildViewById(rootView, id);
      if (layoutNearchannels == null) {
        break missingId;
      }

      id = R.id.layout_newest;
      RelativeLayout layoutNewest = ViewBindings.findChildViewById(rootView, id);
      if (layoutNewest == null) {
        break missingId;
      }

      // The id is layout_Places with a capital P, while the neighbouring ids layout_newest and
      // layout_playlist are lower case.
      id = R.id.layout_Places;
      RelativeLayout layoutPlaces = ViewBindings.findChildViewById(rootView, id);
      if (layoutPlaces == null) {
        break missingId;
      }

      id = R.id.layout_playlist;
      RelativeLayout layoutPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (layoutPlaylist == null) {
        break missingId;
      }

      id = R.id.layout_Premium;
      RelativeLayout layoutPremium = ViewBindings.findChildViewById(rootView, id);
      if (layoutPremium == null) {
        break missingId;
      }

      id = R.id.layout_Recommended;
      RelativeLayout layoutRecommended = ViewBindings.findChildViewById(rootView, id);
      if (layoutRecommended == null) {
        break missingId;
      }

      id = R.id.layout_selection;
      RelativeLayout layoutSelection = ViewBindings.findChildViewById(rootView, id);
      if (layoutSelection == null) {
        break missingId;
      }

      id = R.id.layout_trend;
      RelativeLayout layoutTrend = ViewBindings.findChildViewById(rootView, id);
      if (layoutTrend == null) {
        break missingId;
      }

      id = R.id.layout_yourlikes;
      RelativeLayout layoutYourlikes = ViewBindings.findChildViewById(rootView, id);
      if (layoutYourlikes == null) {
        break missingId;
      }

      // The one lookup whose id, linearLayout, is already in camel case.
      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      // Finds only the container view. It does not check whether a fragment has been placed in the
      // container.
      id = R.id.map;
      FragmentContainerView map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      // Because Button extends TextView, a Button under R.id.mapButton also passes this cast.
      id = R.id.mapButton;
      TextView mapButton = ViewBindings.findChildViewById(rootView, id);
      if (mapButton == null) {
        break missingId;
      }

      // The root is not searched for but cast directly. A root that is not a NestedScrollView
      // throws a ClassCastException here, after all earlier lookups have passed and before any
      // later one runs, so a wrong root can still be reported as a missing view if an earlier id
      // is absent.
      NestedScrollView nestedScrollView = (NestedScrollView) rootView;

      // The id is recycle_Recommended, without the view_ segment used by every other recycler id
      // in this method.
      id = R.id.recycle_Recommended;
      RecyclerView recycleRecommended = ViewBindings.findChildViewById(rootView, id);
      if (recycleRecommended == null) {
        break missingId;
      }

      // recycle_view_Authors is capitalised, while recycle_view_banners and recycle_view_channels
      // in the next steps are not.
      id = R.id.recycle_view_Authors;
      RecyclerView recycleViewAuthors = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewAuthors == null) {
        break missingId;
      }

      id = R.id.recycle_view_banners;
      RecyclerView recycleViewBanners = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewBanners == null) {
        break missingId;
      }

      id = R.id.recycle_view_channels;
      RecyclerView recycleViewChannels = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewChannels == null) {
        break missingId;
      }

      id = R.id.recycle_view_Cinema;
      RecyclerView recycleViewCinema = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewCinema == null) {
        break missingId;
      }

      id = R.id.recycle_view_Circles;
      RecyclerView recycleViewCircles = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewCircles == null) {
        break missingId;
      }

      // The id recycle_view_followedchannels becomes the field recycleViewFollowedchannels: only
      // the underscores drive the capitals, so followedchannels keeps its lower-case c.
      id = R.id.recycle_view_followedchannels;
      RecyclerView recycleViewFollowedchannels = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewFollowedchannels == null) {
        break missingId;
      }

      id = R.id.recycle_view_longform;
      RecyclerView recycleViewLongform = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewLongform == null) {
        break missingId;
      }

      id = R.id.recycle_view_mostliked;
      RecyclerView recycleViewMostliked = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewMostliked == null) {
        break missingId;
      }

      id = R.id.recycle_view_mostpopular;
      RecyclerView recycleViewMostpopular = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewMostpopular == null) {
        break missingId;
      }

      id = R.id.recycle_view_nearchannels;
      RecyclerView recycleViewNearchannels = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewNearchannels == null) {
        break missingId;
      }

      id = R.id.recycle_view_newest;
      RecyclerView recycleViewNewest = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewNewest == null) {
        break missingId;
      }

      id = R.id.recycle_view_Places;
      RecyclerView recycleViewPlaces = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewPlaces == null) {
        break missingId;
      }

      id = R.id.recycle_view_playlists;
      RecyclerView recycleViewPlaylists = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewPlaylists == null) {
        break missingId;
      }

      id = R.id.recycle_view_poi;
      RecyclerView recycleViewPoi = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewPoi == null) {
        break missingId;
      }

      id = R.id.recycle_view_Premiums;
      RecyclerView recycleViewPremiums = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewPremiums == null) {
        break missingId;
      }

      id = R.id.recycle_view_recent;
      RecyclerView recycleViewRecent = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewRecent == null) {
        break missingId;
      }

      id = R.id.recycle_view_trend;
      RecyclerView recycleViewTrend = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewTrend == null) {
        break missingId;
      }

      id = R.id.recycle_view_yourlikes;
      RecyclerView recycleViewYourlikes = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewYourlikes == null) {
        break missingId;
      }

      // rl_row1 is read into rlRow1. Like every other lookup, it is required, and its absence
      // aborts the whole binding.
      id = R.id.rl_row1;
      RelativeLayout rlRow1 = ViewBindings.findChildViewById(rootView, id);
      if (rlRow1 == null) {
        break missingId;
      }

      id = R.id.rl_rowAuthors;
      RelativeLayout rlRowAuthors = ViewBindings.findChildViewById(rootView, id);
      if (rlRowAuthors == null) {
        break missingId;
      }

      id = R.id.rl_rowBanners;
      RelativeLayout rlRowBanners = ViewBindings.findChildViewById(rootView, id);
      if (rlRowBanners == null) {
        break missingId;
      }

      id = R.id.rl_rowChannels;
      RelativeLayout rlRowChannels = ViewBindings.findChildViewById(rootView, id);
      if (rlRowChannels == null) {
        break missingId;
      }

      id = R.id.rl_rowCinema;
      RelativeLayout rlRowCinema = ViewBindings.findChildViewById(rootView, id);
      if (rlRowCinema == null) {
        break missingId;
      }

      id = R.id.rl_rowCircles;
      RelativeLayout rlRowCircles = ViewBindings.findChildViewById(rootView, id);
      if (rlRowCircles == null) {
        break missingId;
      }

      // The only rl_row id with an underscore before its suffix. Writing rl_rowFollowedchannels
      // here would refer to a different, nonexistent resource.
      id = R.id.rl_row_followedchannels;
      RelativeLayout rlRowFollowedchannels = ViewBindings.findChildViewById(rootView, id);
      if (rlRowFollowedchannels == null) {
        break missingId;
      }

      id = R.id.rl_rowLongform;
      RelativeLayout rlRowLongform = ViewBindings.findChildViewById(rootView, id);
      if (rlRowLongform == null) {
        break missingId;
      }

      id = R.id.rl_rowNearChannels;
      RelativeLayout rlRowNearChannels = ViewBindings.findChildViewById(rootView, id);
      if (rlRowNearChannels == null) {
        break missingId;
      }

      id = R.id.rl_rowNewest;
      RelativeLayout rlRowNewest = ViewBindings.findChildViewById(rootView, id);
      if (rlRowNewest == null) {
        break missingId;
      }

      id = R.id.rl_rowPlaces;
      RelativeLayout rlRowPlaces = ViewBindings.findChildViewById(rootView, id);
      if (rlRowPlaces == null) {
        break missingId;
      }

      id = R.id.rl_rowPlaylists;
      RelativeLayout rlRowPlaylists = ViewBindings.findChildViewById(rootView, id);
      if (rlRowPlaylists == null) {
        break missingId;
      }

      id = R.id.rl_rowPremium;
      RelativeLayout rlRowPremium = ViewBindings.findChildViewById(rootView, id);
      if (rlRowPremium == null) {
        break missingId;
      }

      id = R.id.rl_rowRecent;
      RelativeLayout rlRowRecent = ViewBindings.findChildViewById(rootView, id);
      if (rlRowRecent == null) {
        break missingId;
      }

      id = R.id.rl_rowRecommended;
      RelativeLayout rlRowRecommended = ViewBindings.findChildViewById(rootView, id);
      if (rlRowRecommended == null) {
        break missingId;
      }

      // rl_rowmostliked keeps its lower-case suffix in the field rlRowmostliked. The same pattern
      // holds for rl_rowmostpopular, rl_rowtrend and rl_rowyourlikes.
      id = R.id.rl_rowmostliked;
      RelativeLayout rlRowmostliked = ViewBindings.findChildViewById(rootView, id);
      if (rlRowmostliked == null) {
        break missingId;
      }

      id = R.id.rl_rowmostpopular;
      RelativeLayout rlRowmostpopular = ViewBindings.findChildViewById(rootView, id);
      if (rlRowmostpopular == null) {
        break missingId;
      }

      id = R.id.rl_rowtrend;
      RelativeLayout rlRowtrend = ViewBindings.findChildViewById(rootView, id);
      if (rlRowtrend == null) {
        break missingId;
      }

      id = R.id.rl_rowyourlikes;
      RelativeLayout rlRowyourlikes = ViewBindings.findChildViewById(rootView, id);
      if (rlRowyourlikes == null) {
        break missingId;
      }

      // The appcompat SearchView does not extend android.widget.SearchView, so a platform
      // SearchView under this id would throw a ClassCastException here.
      id = R.id.search;
      SearchView search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      // The seeall lookups all expect TextView, so any TextView subclass in the XML is accepted.
      id = R.id.seeallAuthors;
      TextView seeallAuthors = ViewBindings.findChildViewById(rootView, id);
      if (seeallAuthors == null) {
        break missingId;
      }

      id = R.id.seeallChannels;
      TextView seeallChannels = ViewBindings.findChildViewById(rootView, id);
      if (seeallChannels == null) {
        break missingId;
      }

      id = R.id.seeallCinema;
      TextView seeallCinema = ViewBindings.findChildViewById(rootView, id);
      if (seeallCinema == null) {
        break missingId;
      }

      id = R.id.seeallCircles;
      TextView seeallCircles = ViewBindings.findChildViewById(rootView, id);
      if (seeallCircles == null) {
        break missingId;
      }

      id = R.id.seeallEvents;
      TextView seeallEvents = ViewBindings.findChildViewById(rootView, id);
      if (seeallEvents == null) {
        break missingId;
      }

      id = R.id.seeallLatest;
      TextView seeallLatest = ViewBindings.findChildViewById(rootView, id);
      if (seeallLatest == null) {
        break missingId;
      }

      id = R.id.seeallLongform;
      TextView seeallLongform = ViewBindings.findChildViewById(rootView, id);
      if (seeallLongform == null) {
        break missingId;
      }

      id = R.id.seeallMostLiked;
      TextView seeallMostLiked = ViewBindings.findChildViewById(rootView, id);
      if (seeallMostLiked == null) {
        break missingId;
      }

      id = R.id.seeallNearChannels;
      TextView seeallNearChannels = ViewBindings.findChildViewById(rootView, id);
      if (seeallNearChannels == null) {
        break missingId;
      }

      id = R.id.seeallNewest;
      TextView seeallNewest = ViewBindings.findChildViewById(rootView, id);
      if (seeallNewest == null) {
        break missingId;
      }

      id = R.id.seeallPlaces;
      TextView seeallPlaces = ViewBindings.findChildViewById(rootView, id);
      if (seeallPlaces == null) {
        break missingId;
      }

      id = R.id.seeallPlaylists;
      TextView seeallPlaylists = ViewBindings.findChildViewById(rootView, id);
      if (seeallPlaylists == null) {
        break missingId;
      }

      id = R.id.seeallPoi;
      TextView seeallPoi = ViewBindings.findChildViewById(rootView, id);
      if (seeallPoi == null) {
        break missingId;
      }

      id = R.id.seeallPremium;
      TextView seeallPremium = ViewBindings.findChildViewById(rootView, id);
      if (seeallPremium == null) {
        break missingId;
      }

      id = R.id.seeallRecent;
      TextView seeallRecent = ViewBindings.findChildViewById(rootView, id);
      if (seeallRecent == null) {
        break missingId;
      }

      id = R.id.seeallRecommended;
      TextView seeallRecommended = ViewBindings.findChildViewById(rootView, id);
      if (seeallRecommended == null) {
        break missingId;
      }

      id = R.id.seeallTrend;
      TextView seeallTrend = ViewBindings.findChildViewById(rootView, id);
      if (seeallTrend == null) {
        break missingId;
      }

      // seeallyourlikes is all lower case after the prefix. It differs from seeallMostLiked, and
      // the spelling must match the XML id.
      id = R.id.seeallyourlikes;
      TextView seeallyourlikes = ViewBindings.findChildViewById(rootView, id);
      if (seeallyourlikes == null) {
        break missingId;
      }

      id = R.id.textAuthors;
      TextView textAuthors = ViewBindings.findChildViewById(rootView, id);
      if (textAuthors == null) {
        break missingId;
      }

      id = R.id.textBecomeAuthor;
      TextView textBecomeAuthor = ViewBindings.findChildViewById(rootView, id);
      if (textBecomeAuthor == null) {
        break missingId;
      }

      id = R.id.textCinema;
      TextView textCinema = ViewBindings.findChildViewById(rootView, id);
      if (textCinema == null) {
        break missingId;
      }

      id = R.id.textCircles;
      TextView textCircles = ViewBindings.findChildViewById(rootView, id);
      if (textCircles == null) {
        break missingId;
      }

      id = R.id.textCreateFirstLoquis;
      TextView textCreateFirstLoquis = ViewBindings.findChildViewById(rootView, id);
      if (textCreateFirstLoquis == null) {
        break missingId;
      }

      // The id is text_find, which becomes the field textFind. The next id, text_findLoquis, mixes
      // an underscore with camel case.
      id = R.id.text_find;
      TextView textFind = ViewBindings.findChildViewById(rootView, id);
      if (textFind == null) {
        break missingId;
      }

      id = R.id.text_findLoquis;
      TextView textFindLoquis = ViewBindings.findChildViewById(rootView, id);
      if (textFindLoquis == null) {
        break missingId;
      }

      id = R.id.textFollowedChannels;
      TextView textFollowedChannels = ViewBindings.findChildViewById(rootView, id);
      if (textFollowedChannels == null) {
        break missingId;
      }

      id = R.id.textHistory;
      TextView textHistory = ViewBindings.findChildViewById(rootView, id);
      if (textHistory == null) {
        break missingId;
      }

      id = R.id.textLongform;
      TextView textLongform = ViewBindings.findChildViewById(rootView, id);
      if (textLongform == null) {
        break missingId;
      }

      id = R.id.textMostLiked;
      TextView textMostLiked = ViewBindings.findChildViewById(rootView, id);
      if (textMostLiked == null) {
        break missingId;
      }

      id = R.id.textMostPopular;
      TextView textMostPopular = ViewBindings.findChildViewById(rootView, id);
      if (textMostPopular == null) {
        break missingId;
      }

      id = R.id.textNearBy;
      TextView textNearBy = ViewBindings.findChildViewById(rootView, id);
      if (textNearBy == null) {
        break missingId;
      }

      id = R.id.textNearChannels;
      TextView textNearChannels = ViewBindings.findChildViewById(rootView, id);
      if (textNearChannels == null) {
        break missingId;
      }

      id = R.id.textNewest;
      TextView textNewest = ViewBindings.findChildViewById(rootView, id);
      if (textNewest == null) {
        break missingId;
      }

      id = R.id.textPlaces;
      TextView textPlaces = ViewBindings.findChildViewById(rootView, id);
      if (textPlaces == null) {
        break missingId;
      }

      id = R.id.textPremium;
      TextView textPremium = ViewBindings.findChildViewById(rootView, id);
      if (textPremium == null) {
        break missingId;
      }

      id = R.id.textRecommended;
      TextView textRecommended = ViewBindings.findChildViewById(rootView, id);
      if (textRecommended == null) {
        break missingId;
      }

      id = R.id.textSuggestedBanners;
      TextView textSuggestedBanners = ViewBindings.findChildViewById(rootView, id);
      if (textSuggestedBanners == null) {
        break missingId;
      }

      id = R.id.textSuggestedChannels;
      TextView textSuggestedChannels = ViewBindings.findChildViewById(rootView, id);
      if (textSuggestedChannels == null) {
        break missingId;
      }

      id = R.id.textSuggestedPlaylists;
      TextView textSuggestedPlaylists = ViewBindings.findChildViewById(rootView, id);
      if (textSuggestedPlaylists == null) {
        break missingId;
      }

      id = R.id.textTrend;
      TextView textTrend = ViewBindings.findChildViewById(rootView, id);
      if (textTrend == null) {
        break missingId;
      }

      // text_view_explore becomes textViewExplore, so the view_ segment survives in the field
      // name.
      id = R.id.text_view_explore;
      TextView textViewExplore = ViewBindings.findChildViewById(rootView, id);
      if (textViewExplore == null) {
        break missingId;
      }

      // Last lookup. Getting past this check means every required view was found, so the return
      // below never receives a null view.
      id = R.id.textyourlikes;
      TextView textyourlikes = ViewBindings.findChildViewById(rootView, id);
      if (textyourlikes == null) {
        break missingId;
      }

      // The root is cast again here, and it is the same object as the local nestedScrollView, so
      // the private rootView and the public field refer to one view. The arguments follow the
      // constructor's parameter order exactly.
      return new FragmentHomeBinding((NestedScrollView) rootView, buttonFind, buttonMicrophone,
          buttonRecord, layoutAuthors, layoutChannels, layoutCinema, layoutCircles, layoutFind,
          layoutFollowed, layoutHistory, layoutLongform, layoutMap, layoutMostliked,
          layoutMostpopular, layoutNear, layoutNearchannels, layoutNewest, layoutPlaces,
          layoutPlaylist, layoutPremium, layoutRecommended, layoutSelection, layoutTrend,
          layoutYourlikes, linearLayout, map, mapButton, nestedScrollView, recycleRecommended,
          recycleViewAuthors, recycleViewBanners, recycleViewChannels, recycleViewCinema,
          recycleViewCircles, recycleViewFollowedchannels, recycleViewLongform, recycleViewMostliked,
          recycleViewMostpopular, recycleViewNearchannels, recycleViewNewest, recycleViewPlaces,
          recycleViewPlaylists, recycleViewPoi, recycleViewPremiums, recycleViewRecent,
          recycleViewTrend, recycleViewYourlikes, rlRow1, rlRowAuthors, rlRowBanners,
          rlRowChannels, rlRowCinema, rlRowCircles, rlRowFollowedchannels, rlRowLongform,
          rlRowNearChannels, rlRowNewest, rlRowPlaces, rlRowPlaylists, rlRowPremium, rlRowRecent,
          rlRowRecommended, rlRowmostliked, rlRowmostpopular, rlRowtrend, rlRowyourlikes, search,
          seeallAuthors, seeallChannels, seeallCinema, seeallCircles, seeallEvents, seeallLatest,
          seeallLongform, seeallMostLiked, seeallNearChannels, seeallNewest, seeallPlaces,
          seeallPlaylists, seeallPoi, seeallPremium, seeallRecent, seeallRecommended, seeallTrend,
          seeallyourlikes, textAuthors, textBecomeAuthor, textCinema, textCircles,
          textCreateFirstLoquis, textFind, textFindLoquis, textFollowedChannels, textHistory,
          textLongform, textMostLiked, textMostPopular, textNearBy, textNearChannels, textNewest,
          textPlaces, textPremium, textRecommended, textSuggestedBanners, textSuggestedChannels,
          textSuggestedPlaylists, textTrend, textViewExplore, textyourlikes);
    }
    // Reached only through a break. getResourceName turns the numeric id into the full resource
    // name in package:type/entry form, so a missing buttonRecord gives a name ending in
    // :id/buttonRecord.
    String missingId = rootView.getResources().getResourceName(id);
    // The message joins a fixed prefix and the resource name, for example "Missing required view
    // with ID: " followed by a name ending in :id/buttonRecord. Because NullPointerException is
    // unchecked, neither inflate overload nor any caller has to declare it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
