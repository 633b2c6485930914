/*
 * Builds the home screen: a small map preview, a two-column banner grid, and many horizontal
 * carousels of points (Poi), channels, playlists and authors. onViewCreated looks up the views and
 * wires the tap handlers. onActivityCreated fetches the shared singletons, registers the fragment
 * as an Observer on six of them and starts loading the map. onStart rebuilds every adapter from
 * ListDataManager's current lists. After that, string notifications that reach update refresh
 * single carousels, the map or the banners, until onDestroyView unregisters; item taps come back
 * through the listener interfaces, which store the selection in shared manager fields before
 * navigating and log the click to Firebase Analytics.
 */
package it.melleren.loquis.ui.home;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.analytics.FirebaseAnalytics;

import it.melleren.loquis.LanguageActivity;
import it.melleren.loquis.MainActivity;
import it.melleren.loquis.NotificationSettingsActivity;
import it.melleren.loquis.R;
import it.melleren.loquis.SettingMapActivity;
import it.melleren.loquis.WebActivity;
import it.melleren.loquis.adapter.AuthorsAdapter;
import it.melleren.loquis.adapter.BannerAdapter;
import it.melleren.loquis.adapter.BannerListener;
import it.melleren.loquis.adapter.ChannelAdapter;
import it.melleren.loquis.adapter.ChannelListener;
import it.melleren.loquis.adapter.HomeListener;
import it.melleren.loquis.adapter.PlaylistCardAdapter;
import it.melleren.loquis.adapter.PlaylistListener;
import it.melleren.loquis.adapter.PoiAdapter;
import it.melleren.loquis.adapter.PoiListener;
import it.melleren.loquis.adapter.UserListener;
import it.melleren.loquis.api.FeaturedApi;
import it.melleren.loquis.api.PlaylistApi;
import it.melleren.loquis.api.ProfileApi;
import it.melleren.loquis.components.Alert;
import it.melleren.loquis.components.AudioPlayerView;
import it.melleren.loquis.model.Banner;
import it.melleren.loquis.model.Channel;
import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.LoquisSettings;
import it.melleren.loquis.model.Playlist;
import it.melleren.loquis.model.Poi;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.model.SocialPoi;
import it.melleren.loquis.model.User;
import it.melleren.loquis.model.UserManager;
import it.melleren.loquis.ui.addloquis.NewLoquisActivity;
import it.melleren.loquis.ui.map.MapViewHelper;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Implementing the item listener interfaces lets every adapter built here call back into this
 * fragment. The host activity must also provide HomeListener, which onAttach enforces, and
 * BannerListener, which setBannerAdapter casts to.
 */
public class HomeFragment extends Fragment implements Observer, ChannelListener, PlaylistListener, PoiListener, UserListener {
    private static final int AUTOCOMPLETE_REQUEST_CODE = 1769;

    /**
     * One RecyclerView per home carousel. Each is found in onViewCreated and later handed, with a
     * horizontal orientation, to the adapter built by the matching set...Adapter method.
     */
    private RecyclerView recyclerViewPlaces;
    private RecyclerView recyclerViewRecent;
    private RecyclerView recyclerViewRecommended;
    private RecyclerView recyclerViewNearChannel;
    private RecyclerView recyclerViewPlaylists;
    private RecyclerView recyclerViewAuthors;
    private RecyclerView recyclerViewNewest;
    private RecyclerView recyclerViewCircles;
    private RecyclerView recyclerViewCinema;
    private RecyclerView recyclerViewNear;
    private RecyclerView recyclerViewFollowed;
    private RecyclerView recyclerViewEvents;
    private RecyclerView recyclerViewTrend;
    private RecyclerView recyclerViewYourLikes;
    private RecyclerView recyclerViewPremium;
    private RecyclerView recyclerViewMostLiked;
    private RecyclerView recyclerViewLongform;

    private RecyclerView recyclerViewChannel;
    private RecyclerView recyclerViewBanner;
    /**
     * The shared MellerenManager singleton, assigned in onActivityCreated. Its currentPoi,
     * currentPoiList, currentChannel, searchList and currentUserId fields carry the user's choice
     * to the screens this fragment navigates to, instead of navigation arguments.
     */
    private MellerenManager geoManager;
    private GPSManager gpsManager;

    /**
     * The host context, cast in onAttach. It handles map taps and answers the connectivity check
     * that gates navigation to channel, playlist and poi screens.
     */
    HomeListener homeListener;

    /**
     * Each PoiAdapter wraps one ListDataManager list. All are recreated on every onStart and then
     * refreshed in place through setList when updateListData receives the matching notification.
     */
    private PoiAdapter poiAdapter;
    private PoiAdapter newestAdapter;
    private PoiAdapter trendAdapter;
    private PoiAdapter placesAdapter;
    private PoiAdapter cinemaAdapter;
    private PoiAdapter circlesAdapter;
    private PoiAdapter recommendedAdapter;
    private PoiAdapter eventsAdapter;
    private PoiAdapter mostLikedAdapter;
    private PoiAdapter yourLikesAdapter;
    private PoiAdapter recentAdapter;
    private PoiAdapter followedAdapter;

    private AuthorsAdapter authorsAdapter;

    /**
     * Channel carousels for suggested, nearby, premium and longform channels, each bound to its
     * own ListDataManager list.
     */
    private ChannelAdapter channelAdapter;
    private ChannelAdapter nearChannelAdapter;
    private ChannelAdapter premiumAdapter;
    private ChannelAdapter longformAdapter;
    private BannerAdapter bannerAdapter;
    /**
     * Created in initMap. Its googleMap stays null until the map fragment reports ready, which is
     * why the camera code checks it first.
     */
    private MapViewHelper mapViewHelper;
    /**
     * Shared source of every carousel list, assigned in onActivityCreated; its notifications drive
     * updateListData.
     */
    private ListDataManager listDataManager;

    private final String queryString = "";
    /**
     * Section containers. Their visibility switches between VISIBLE and GONE depending on whether
     * the matching list has items, on login state, or on a data notification arriving.
     */
    RelativeLayout layoutNear;
    RelativeLayout layoutNotFollowed;
    RelativeLayout layoutHistory;
    RelativeLayout layoutFollowed;
    RelativeLayout layoutPlaces;
    RelativeLayout layoutTrend;
    RelativeLayout layoutCircle;
    RelativeLayout layoutEvents;
    RelativeLayout layoutSelected;
    RelativeLayout layoutMostLiked;
    RelativeLayout layoutYourLikes;
    RelativeLayout layoutRecommended;

    RelativeLayout layoutChannels;
    RelativeLayout layoutNearChannels;
    RelativeLayout layoutLongformChannels;
    RelativeLayout layoutMap;
    RelativeLayout layoutPlaylist;
    AppCompatButton buttonFind;
    private ImageButton buttonMicrophone;
    private AppCompatButton buttonRecord;
    TextView textBecomeAuthor;
    TextView textCreateFirstLoquis;
    private PlaylistCardAdapter playlistCardAdapter;

    /**
     * "See all" links. Each one opens the full list for its carousel, either as a poi list through
     * openPoiList or through the channels or playlists navigation destinations.
     */
    TextView seeAllPoi;
    TextView seeallCinema;
    TextView seeallPlaces;
    TextView seeallCircles;
    TextView seeallLatest;
    TextView seeallRecent;
    TextView seeallNewest;
    TextView seeallTrend;
    TextView seeallMostLiked;
    TextView seeallRecommended;
    TextView seeallEvents;
    TextView seeallYourLikes;
    TextView seeAllChannels;
    TextView seeAllNearChannels;
    TextView seeAllPremium;
    TextView seeAllLongform;
    TextView seeAllPlaylists;

    /**
     * Source of the short language code used to build the localized web page addresses; language
     * changes also arrive from it as observer notifications.
     */
    private LoquisSettings settings;
    /**
     * Released by stopTimer when the fragment detaches and when its view is destroyed.
     */
    private Timer timer;
    TextView textNearBy;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after a
     * configuration change or process death.
     */
    public HomeFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected below are never called for
        // this fragment.
        setHasOptionsMenu(true);

        // The RecyclerView is used only after its view is looked up here, so this must run before
        // any set...Adapter call.
        recyclerViewNear = view.findViewById(R.id.recycle_view_poi);
        // A cap of zero for view type 0 (the default type) makes rows that scroll off screen be
        // discarded rather than kept for reuse, so each bind gets a freshly created holder. Every
        // carousel below gets the same setting.
        recyclerViewNear.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerViewNewest = view.findViewById(R.id.recycle_view_newest);
        recyclerViewNewest.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerViewFollowed = view.findViewById(R.id.recycle_view_followedchannels);
        recyclerViewFollowed.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerViewTrend = view.findViewById(R.id.recycle_view_trend);
        recyclerViewTrend.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerViewEvents = view.findViewById(R.id.recycle_view_mostpopular);
        recyclerViewEvents.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerViewMostLiked = view.findViewById(R.id.recycle_view_mostliked);
        recyclerViewMostLiked.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerViewRecommended = view.findViewById(R.id.recycle_Recommended);
        recyclerViewRecommended.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerViewYourLikes = view.findViewById(R.id.recycle_view_yourlikes);
        recyclerViewYourLikes.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerViewPlaces = view.findViewById(R.id.recycle_view_Places);
        recyclerViewPlaces.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerViewCinema = view.findViewById(R.id.recycle_view_Cinema);
        recyclerViewCinema.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerViewCircles = view.findViewById(R.id.recycle_view_Circles);
        recyclerViewCircles.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerViewRecent = view.findViewById(R.id.recycle_view_recent);
        recyclerViewRecent.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerViewChannel = view.findViewById(R.id.recycle_view_channels);
        recyclerViewChannel.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerViewNearChannel = view.findViewById(R.id.recycle_view_nearchannels);
        recyclerViewNearChannel.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerViewLongform = view.findViewById(R.id.recycle_view_longform);
        recyclerViewLongform.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerViewPremium = view.findViewById(R.id.recycle_view_Premiums);
        recyclerViewPremium.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerViewPlaylists = view.findViewById(R.id.recycle_view_playlists);
        recyclerViewPlaylists.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerViewAuthors = view.findViewById(R.id.recycle_view_Authors);
        recyclerViewAuthors.getRecycledViewPool().setMaxRecycledViews(0, 0);
        layoutNear = view.findViewById(R.id.layout_near);
        // Hidden until setNearAdapter or the onNearDataAvailable notification finds at least one
        // nearby item.
        layoutNear.setVisibility(View.GONE);
        layoutNotFollowed = view.findViewById(R.id.layout_newest);
        layoutHistory = view.findViewById(R.id.layout_history);
        layoutFollowed = view.findViewById(R.id.layout_followed);
        layoutTrend = view.findViewById(R.id.layout_trend);
        layoutEvents = view.findViewById(R.id.layout_mostpopular);
        layoutMostLiked = view.findViewById(R.id.layout_mostliked);
        layoutRecommended = view.findViewById(R.id.layout_Recommended);
        layoutPlaces = view.findViewById(R.id.layout_Places);
        layoutYourLikes = view.findViewById(R.id.layout_yourlikes);
        layoutCircle = view.findViewById(R.id.layout_Circles);
        layoutChannels = view.findViewById(R.id.layout_channels);
        // Shown again only in updateListData, when suggested channels arrive for a logged-in user
        // and the list is not empty.
        layoutChannels.setVisibility(View.GONE);
        layoutNearChannels = view.findViewById(R.id.layout_nearchannels);
        layoutLongformChannels = view.findViewById(R.id.layout_longform);
        layoutPlaylist = view.findViewById(R.id.layout_playlist);
        textNearBy = view.findViewById(R.id.textNearBy);
        TextView mapButton = view.findViewById(R.id.mapButton);
        // The map preview takes no gestures (see initMap), so this button is the way to the full
        // map; the host decides what a tap does.
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                homeListener.onMapTapped();
            }
        });
        layoutMap = view.findViewById(R.id.layout_map);
        layoutSelected = view.findViewById(R.id.layout_selection);

        seeAllPoi = view.findViewById(R.id.seeallPoi);
        // Opens a copy of the near list. Unlike the Latest and History links there is no empty
        // check, so an empty list still navigates to an empty screen.
        seeAllPoi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPoiList(getActivity().getString(R.string.NearYouLoquis), listDataManager.nearList);
            }
        });

        seeallCinema = view.findViewById(R.id.seeallCinema);
        seeallCinema.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPoiList(getActivity().getString(R.string.Cinema), listDataManager.cinemaList);
            }
        });

        seeallPlaces = view.findViewById(R.id.seeallPlaces);
        seeallPlaces.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPoiList(getActivity().getString(R.string.VisitedPlaces), listDataManager.visitedPlacesList);
            }
        });

        seeallCircles = view.findViewById(R.id.seeallCircles);
        seeallCircles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The circles link opens the popular-recommended list; the visited places link
                // above uses visitedPlacesList.
                openPoiList(getActivity().getString(R.string.PopularInYourCircles), listDataManager.popularRecommendedList);
            }
        });

        seeallLatest = view.findViewById(R.id.seeallLatest);
        seeallLatest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty followed list makes this link do nothing, so it stays inert until
                // followed-channel data arrives.
                if (listDataManager.followedList.size() == 0) return;
                openPoiList(getActivity().getString(R.string.LatestFromYourChannels), listDataManager.followedList);
            }
        });

        seeallRecent = view.findViewById(R.id.seeallRecent);
        seeallRecent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same guard as the Latest link: an empty history leaves the user on the home
                // screen.
                if (listDataManager.recentlySeenList.size() == 0) return;
                openPoiList(getActivity().getString(R.string.History), listDataManager.recentlySeenList);
            }
        });

        seeallNewest = view.findViewById(R.id.seeallNewest);
        seeallNewest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNewest();
            }
        });

        seeallTrend = view.findViewById(R.id.seeallTrend);
        seeallTrend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTrend();
            }
        });

        seeallMostLiked = view.findViewById(R.id.seeallMostLiked);
        seeallMostLiked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMostLiked();
            }
        });

        seeallRecommended = view.findViewById(R.id.seeallRecommended);
        seeallRecommended.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRecommended();
            }
        });

        seeallEvents = view.findViewById(R.id.seeallEvents);
        seeallEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEvents();
            }
        });

        seeallYourLikes = view.findViewById(R.id.seeallyourlikes);
        seeallYourLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openYourLikes();
            }
        });

        seeAllChannels = view.findViewById(R.id.seeallChannels);
        seeAllChannels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The channels destination receives a display title and an identifier string that
                // selects which channel set it shows. The four channel links differ only in these
                // two values.
                Bundle bundle = new Bundle();
                bundle.putString("title", getActivity().getString(R.string.SuggestedChannels));
                bundle.putString("identifier", "suggested_interests_places");
                NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                navController.navigate(R.id.channelsFragment, bundle);
            }
        });
        seeAllNearChannels = view.findViewById(R.id.seeallNearChannels);
        seeAllNearChannels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("title", getActivity().getString(R.string.NearYouChannels));
                bundle.putString("identifier", "nearby");
                NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                navController.navigate(R.id.channelsFragment, bundle);
            }
        });
        seeAllPremium = view.findViewById(R.id.seeallPremium);
        seeAllPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("title", getActivity().getString(R.string.PremiumChannels));
                bundle.putString("identifier", "tabbed_list_premium");
                NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                navController.navigate(R.id.channelsFragment, bundle);
            }
        });
        seeAllLongform = view.findViewById(R.id.seeallLongform);
        seeAllLongform.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("title", getActivity().getString(R.string.Longform));
                bundle.putString("identifier", "topic:longform");
                NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                navController.navigate(R.id.channelsFragment, bundle);
            }
        });

        seeAllPlaylists = view.findViewById(R.id.seeallPlaylists);
        seeAllPlaylists.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The playlists destination is opened without arguments.
                NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                navController.navigate(R.id.playlists_navigation);
            }
        });

        recyclerViewBanner = view.findViewById(R.id.recycle_view_banners);
        // With splitting disabled, a second finger that lands on another banner while one is
        // pressed is delivered to the first touched child, so two banners cannot be pressed at the
        // same time.
        recyclerViewBanner.setMotionEventSplittingEnabled(false);
        buttonFind = view.findViewById(R.id.buttonFind);
        buttonFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // navigate throws when the action is not available from the current destination,
                // for example after a quick second tap has already left home. The exception is
                // swallowed, so such a tap simply does nothing.
                try {
                    Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.action_homeFragment_to_search_navigation);
                } catch (Exception e) {

                }
            }
        });
        buttonMicrophone = view.findViewById(R.id.buttonMicrophone);
        buttonRecord = view.findViewById(R.id.buttonRecord);
        textBecomeAuthor = view.findViewById(R.id.textBecomeAuthor);
        textCreateFirstLoquis = view.findViewById(R.id.textCreateFirstLoquis);

        // The record button and the microphone button start the same creation flow.
        buttonRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRecord();
            }
        });

        buttonMicrophone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRecord();
            }
        });
        // Run once when the view is built, and again from update when ProfileApi reports "OnMeOk",
        // so the texts follow the freshly loaded profile.
        updateCallCreate();
    }
    /**
     * Switches the author prompt and the record button to the returning-author texts once the
     * profile reports at least one created item. optInt returns 0 when the key is missing, so a
     * profile without the field keeps the first-time texts. Any exception, such as no user being
     * loaded yet, is ignored and leaves the layout's default texts.
     */
    void updateCallCreate()
    {
        try {
            if (UserManager.getInstance().user.optInt("loquis") > 0) {
                textBecomeAuthor.setText(R.string.AlreadyAuthor);
                textCreateFirstLoquis.setText(R.string.CreateAnotherLoquis);
                buttonRecord.setText(R.string.Create);
            }
        } catch (Exception e)
        {

        }

    }
    /**
     * Location permission comes first: without it an alert is shown and nothing else happens.
     * Otherwise the shared SocialPoi instance and the manager's current, edit and list selections
     * are cleared, so none of them is still set when NewLoquisActivity starts.
     */
    void openRecord() {
        if (!MellerenManager.getInstance().checkPermissionLocation(getActivity())) {
            Alert.alertNoLocation(getActivity());
            return;
        }

        SocialPoi.instance = null;
        geoManager.currentPoi = null;
        geoManager.editPoi = null;
        geoManager.currentPoiList = null;
        Intent newLoquisIntent = new Intent(getActivity(), NewLoquisActivity.class);
        startActivity(newLoquisIntent);
    }

    /**
     * Only the title travels as a navigation argument; the list itself is handed over through
     * geoManager.searchList. clone makes a shallow copy, so later additions to or removals from
     * the source list do not change what the destination shows, while the Poi objects themselves
     * stay shared.
     */
    void openPoiList(String title, ArrayList<Poi> list) {
        geoManager.searchList = (ArrayList<Poi>) list.clone();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.poilist_navigation, bundle);
    }

    void openTrend() {
        openPoiList(getActivity().getString(R.string.Trending), listDataManager.trendList);
    }

    /**
     * Checks for null as well as empty, unlike the other openers. Either case leaves the user on
     * the home screen.
     */
    void openNewest() {
        if (listDataManager.newestList == null) return;
        if (listDataManager.newestList.size() == 0) return;
        openPoiList(getActivity().getString(R.string.Newest), listDataManager.newestList);
    }

    void openEvents() {
        openPoiList(getActivity().getString(R.string.HappensAround), listDataManager.eventsList);
    }

    void openMostLiked() {
        openPoiList(getActivity().getString(R.string.MostLiked), listDataManager.mostlikedList);
    }

    void openRecommended() {
        openPoiList(getActivity().getString(R.string.SelectedForYou), listDataManager.recommendedList);
    }

    /**
     * An empty likes list makes the link do nothing.
     */
    void openYourLikes() {
        if (listDataManager.yourLikesList.size() == 0) return;
        openPoiList(getActivity().getString(R.string.YourLikes), listDataManager.yourLikesList);
    }

    /**
     * The host must implement HomeListener. Otherwise attaching fails at once with a
     * ClassCastException whose message starts with the context's description, instead of failing
     * later on the first tap.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try {
            homeListener = (HomeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " LoginListener");
        }
    }
    @Override
    public void onDetach() {
        // Releases the timer before the base class finishes detaching.
        stopTimer();
        super.onDetach();
    }
    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity)getActivity()).swipeRefreshLayout.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset on both start and resume, so returning to home always clears navigator mode in the
        // shared manager.
        geoManager.navigatorMode = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity)getActivity()).swipeRefreshLayout.setVisibility(View.VISIBLE);
        // Adapters are rebuilt from the current lists every time the fragment starts, which also
        // refreshes section visibility after the user returns from another screen. This needs
        // listDataManager, which onActivityCreated sets; in the fragment lifecycle
        // onActivityCreated runs before onStart.
        setAdapters();
        geoManager.navigatorMode = false;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The menu entries handled in onOptionsItemSelected come from this profile menu resource.
        inflater.inflate(R.menu.profile_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Intent i;
        Bundle bundle;
        // Every case breaks out to the base class call, so the value returned is whatever the base
        // implementation returns for the item.
        switch (item.getItemId()) {
            case R.id.nav_terms:
                // The web pages are localized by putting settings' short language code into the
                // path. WebActivity receives the address under the "url" extra, as in the FAQ and
                // privacy cases.
                String url = "https://www.audioguide.example/"+settings.getLanguageShort()+"/tos";
                i = new Intent(getActivity(), WebActivity.class);
                bundle = new Bundle();
                bundle.putString("url", url);
                i.putExtras(bundle);
                startActivity(i);
                break;

            case R.id.menu_languagesetting:
                startActivity(new Intent(getActivity(), LanguageActivity.class));
                break;
            case R.id.navigation_notificationsetting:
                startActivity(new Intent(getActivity(), NotificationSettingsActivity.class));
                break;

            case R.id.nav_faq:
                String urlFaq = "https://www.audioguide.example/"+settings.getLanguageShort()+"/faq";
                i = new Intent(getActivity(), WebActivity.class);
                bundle = new Bundle();
                bundle.putString("url", urlFaq);
                i.putExtras(bundle);
                startActivity(i);
                break;
            case R.id.nav_privacy:
                String urlPrivacy;
                // Italian gets its own policy page; every other language code gets the default
                // one.
                if (settings.getLanguageShort().equals("it"))
                    urlPrivacy = "https://www.iubenda.com/privacy-policy/IUBENDA_POLICY_ID_IT";
                else
                    urlPrivacy = "https://www.iubenda.com/privacy-policy/IUBENDA_POLICY_ID_DEFAULT";
                i = new Intent(getActivity(), WebActivity.class);
                bundle = new Bundle();
                bundle.putString("url", urlPrivacy);
                i.putExtras(bundle);
                startActivity(i);
                break;

            case R.id.nav_inviteFriendsEmail:
                // The message/rfc822 type asks the chooser for apps that handle email messages.
                // The body is the app's public web address held in MellerenManager.mellerenWWWUrl.
                ShareCompat.IntentBuilder.from(getActivity())
                        .setType("message/rfc822")
                        .setSubject("LOQUIS")
                        .setText(MellerenManager.mellerenWWWUrl)
                        .setChooserTitle(getString(R.string.SendEmail))
                        .startChooser();
                break;

            case R.id.nav_inviteFriendsSMS:
                // An sms: URI with no number opens a messaging app with no recipient set, and the
                // sms_body extra fills in the message text.
                Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
                smsIntent.putExtra("sms_body", MellerenManager.mellerenWWWUrl);
                startActivity(smsIntent);
                break;

            case R.id.nav_inviteFriendsSocial:
                // A plain text share through the system chooser; the null title lets the system
                // use its default chooser heading.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "LOQUIS");
                sendIntent.putExtra(Intent.EXTRA_TEXT, MellerenManager.mellerenWWWUrl);
                startActivity(Intent.createChooser(sendIntent, null));
                break;

            case R.id.nav_mapsettings:
                startActivity(new Intent(getActivity(), SettingMapActivity.class));
                break;

            case R.id.navigation_resethistory:
                // Asks for confirmation first; Cancel just closes the dialog. After
                // ProfileApi.clearHistory succeeds, the local recentlySeenList is emptied and the
                // hosting activity is finished. An error leaves everything as it was.
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.AskDeleteHistory))
                        .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {

                                    ProfileApi.getInstance().clearHistory(getActivity(), new ServiceCompletionHandler() {
                                        @Override
                                        public void onSuccess(String result) {
                                            ListDataManager.getInstance().recentlySeenList.clear();
                                            Activity act = getActivity();
                                            act.finish();
                                        }

                                        @Override
                                        public void onError(int errorCode, String description) {

                                        }
                                    });

                                }
                            }
                        })
                        .setNegativeButton(R.string.Cancel, null)
                        .show();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // set adapters
    void setAdapters() {

        // The banner grid comes first, then each carousel. Each call builds a new adapter over the
        // current ListDataManager list and, for most sections, sets the container's visibility
        // from that list's size.
        setBannerAdapter();

        setNearAdapter();
        setTrendAdapter();
        setCinemaAdapter();
        setChannelAdapter();
        setNearChannelAdapter();
        setPremiumAdapter();
        setLongformAdapter();
        setNotFollowedAdapter();
        setFollowedAdapter();
        setAuthorsAdapter();
        setPlaylistAdapter();
        setMostLikedAdapter();
        setRecommendedAdapter();
        setEventsAdapter();
        setYourLikesAdapter();
        setHistoryAdapter();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The tap handlers wired in onViewCreated read geoManager and listDataManager, which are
        // only set below. They run only after a user tap, by which time this method has finished.
        super.onActivityCreated(savedInstanceState);
        // Turns off custom action bar content and the up arrow for the home screen. Exceptions,
        // such as a missing action bar, are ignored.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } catch (Exception e) {

        }


        // All four are process-wide singletons, so this fragment sees the same state as every
        // other screen that uses them.
        gpsManager = GPSManager.getInstance();
        geoManager = MellerenManager.getInstance();
        listDataManager = ListDataManager.getInstance();
        settings = LoquisSettings.getInstance();

        // Observers are registered here and removed in onDestroyView because update touches views.
        // All six registrations have a matching deleteObserver.
        gpsManager.addObserver(this);
        geoManager.addObserver(this);
        listDataManager.addObserver(this);
        FeaturedApi.getInstance().addObserver(this);
        ProfileApi.getInstance().addObserver(this);
        settings.addObserver(this);
        // The map is set up once the singletons exist, because its ready callback reads gpsManager
        // and ListDataManager.
        initMap();

        // An empty title leaves the action bar without text on the home screen.
        getActivity().setTitle("");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the timer first, then unregisters, so no notification reaches update once the
        // views are gone.
        stopTimer();
        // java.util.Observable.deleteObserver ignores observers that are not registered. The catch
        // covers the fields still being null if onActivityCreated never ran.
        try {
            gpsManager.deleteObserver(this);
            geoManager.deleteObserver(this);
            listDataManager.deleteObserver(this);
            FeaturedApi.getInstance().deleteObserver(this);
            ProfileApi.getInstance().deleteObserver(this);
            settings.deleteObserver(this);
        } catch (Exception e) {

        }

    }

    /**
     * Finds the SupportMapFragment declared in this fragment's layout as a child fragment and
     * requests the map asynchronously. Once the map is ready it is stored in mapViewHelper and all
     * gestures are turned off, which makes it a fixed preview. The location layer is enabled only
     * when fine location permission is granted, and its built-in button is hidden.
     */
    void initMap() {
        mapViewHelper = new MapViewHelper(getActivity());
        final SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mapViewHelper.setGoogleMap(googleMap);
                googleMap.getUiSettings().setAllGesturesEnabled(false);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (checkPermission()) {
                            mapViewHelper.googleMap.setMyLocationEnabled(true);
                            mapViewHelper.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                            // A location fix or map data may have been reported before the map was
                            // ready, when the camera and marker calls had no map to act on, so
                            // they are applied here; later ones arrive through update.
                            if (gpsManager.isLocationAvailable())
                                onLocationAvailable(gpsManager.location);
                            if (ListDataManager.getInstance().mapList.size() > 0)
                                updateMap();
                        }
                    }
                });
                googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {

                    }
                });
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Returning true consumes the marker tap, so the map's default reaction of
                        // centering on the marker and opening its info window is suppressed.
                        return true;
                    }
                });
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                    }
                });
            }
        });
    }


    /**
     * Binds the newest section (layout_newest) under the identifier "NotFollowed". The section is
     * hidden when the list is empty and shown again by the onNot_followed_channelsDataAvailable
     * notification.
     */
    public void setNotFollowedAdapter() {
        newestAdapter = new PoiAdapter(getActivity(), listDataManager.newestList, this, recyclerViewNewest, RecyclerView.HORIZONTAL);
        newestAdapter.identifier = "NotFollowed";
        newestAdapter.enablePrefetch();
        layoutNotFollowed.setVisibility(listDataManager.newestList.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shown only when the followed-channels list already has items; the
     * onFollowed_channelsDataAvailable notification later forces it visible.
     */
    public void setFollowedAdapter() {
        followedAdapter = new PoiAdapter(getActivity(), listDataManager.followedList, this, recyclerViewFollowed, RecyclerView.HORIZONTAL);
        followedAdapter.identifier = "Followed";
        followedAdapter.enablePrefetch();
        layoutFollowed.setVisibility(listDataManager.followedList.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Unlike the near and newest sections, this carousel's container visibility is not changed
     * here or in updateListData.
     */
    public void setTrendAdapter() {

        trendAdapter = new PoiAdapter(getActivity(), listDataManager.trendList, this, recyclerViewTrend, RecyclerView.HORIZONTAL);
        trendAdapter.identifier = "Trend";
        trendAdapter.enablePrefetch();
    }

    /**
     * Cinema items use the same PoiAdapter flow; the container visibility stays as laid out.
     */
    public void setCinemaAdapter() {

        cinemaAdapter = new PoiAdapter(getActivity(), listDataManager.cinemaList, this, recyclerViewCinema, RecyclerView.HORIZONTAL);
        cinemaAdapter.identifier = "Cinema";
        cinemaAdapter.enablePrefetch();
    }

    /**
     * Authors use their own adapter. This fragment is passed as its listener, so an author tap
     * reaches onShowUserRequired.
     */
    public void setAuthorsAdapter() {

        authorsAdapter = new AuthorsAdapter(getActivity(), listDataManager.authorsList, this, recyclerViewAuthors, RecyclerView.HORIZONTAL);
        authorsAdapter.identifier = "Authors";
        authorsAdapter.enablePrefetch();
    }

    /**
     * The events carousel sits in the layout_mostpopular container and is hidden when the events
     * list is empty.
     */
    public void setEventsAdapter() {

        eventsAdapter = new PoiAdapter(getActivity(), listDataManager.eventsList, this, recyclerViewEvents, RecyclerView.HORIZONTAL);
        eventsAdapter.identifier = "Events";
        eventsAdapter.enablePrefetch();
        layoutEvents.setVisibility(listDataManager.eventsList.size() > 0 ? View.VISIBLE : View.GONE);
    }

    public void setMostLikedAdapter() {

        mostLikedAdapter = new PoiAdapter(getActivity(), listDataManager.mostlikedList, this, recyclerViewMostLiked, RecyclerView.HORIZONTAL);
        mostLikedAdapter.identifier = "MostLiked";
        mostLikedAdapter.enablePrefetch();
    }

    /**
     * The "SelectedForYou" section, tagged "Selected". It is hidden when empty here, and also when
     * the manager reports "userNotLogged".
     */
    public void setRecommendedAdapter() {

        recommendedAdapter = new PoiAdapter(getActivity(), listDataManager.recommendedList, this, recyclerViewRecommended, RecyclerView.HORIZONTAL);
        recommendedAdapter.identifier = "Selected";
        recommendedAdapter.enablePrefetch();
        layoutRecommended.setVisibility(listDataManager.recommendedList.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The likes section is hidden when empty; the onLikedDataAvailable notification later makes it
     * visible.
     */
    public void setYourLikesAdapter() {

        yourLikesAdapter = new PoiAdapter(getActivity(), listDataManager.yourLikesList, this, recyclerViewYourLikes, RecyclerView.HORIZONTAL);
        yourLikesAdapter.identifier = "YourLikes";
        yourLikesAdapter.enablePrefetch();
        layoutYourLikes.setVisibility(listDataManager.yourLikesList.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Hidden when there are no nearby items. The same size check is repeated when
     * onNearDataAvailable arrives.
     */
    public void setNearAdapter() {

        poiAdapter = new PoiAdapter(getActivity(), listDataManager.nearList, this, recyclerViewNear, RecyclerView.HORIZONTAL);
        poiAdapter.identifier = "Near";
        poiAdapter.enablePrefetch();
        layoutNear.setVisibility(listDataManager.nearList.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The history section is hidden when empty. Clearing history from the menu empties the same
     * recentlySeenList this adapter wraps.
     */
    public void setHistoryAdapter() {

        recentAdapter = new PoiAdapter(getActivity(), listDataManager.recentlySeenList, this, recyclerViewRecent, RecyclerView.HORIZONTAL);
        recentAdapter.identifier = "Recent";
        recentAdapter.enablePrefetch();
        layoutHistory.setVisibility(listDataManager.recentlySeenList.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Converts FeaturedApi's JSON array into Banner objects. If the array is missing or a
     * conversion throws, the banners parsed so far are kept and the rest are skipped;
     * optJSONObject gives null for entries that are not objects, and that null is passed to Banner
     * unchanged. Banner taps go to the host activity, which must implement BannerListener. With
     * two columns, five banners fill three rows with one empty slot.
     */
    public void setBannerAdapter() {

        ArrayList<Banner> banners = new ArrayList<>();
        try {
            // Called on every FeaturedApi notification as well as on start, so each call builds a
            // new adapter and layout manager from the array's current contents.
            for (int i = 0; i < FeaturedApi.getInstance().featuredList.length(); i++) {
                JSONObject o = FeaturedApi.getInstance().featuredList.optJSONObject(i);
                banners.add(new Banner(o));
            }
        } catch (Exception e) {

        }
        bannerAdapter = new BannerAdapter(getActivity(), banners);
        bannerAdapter.bannerListener = (BannerListener) getActivity();
        recyclerViewBanner.setHasFixedSize(true);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerViewBanner.setLayoutManager(gridLayoutManager);

        recyclerViewBanner.setAdapter(bannerAdapter);
    }

    /**
     * Channel adapters receive their listener and RecyclerView through a field and setRecyclerView
     * instead of the constructor; this pattern repeats in the next three methods.
     */
    public void setLongformAdapter() {

        longformAdapter = new ChannelAdapter(getActivity(), listDataManager.longformChannels);
        longformAdapter.channelListener = this;
        longformAdapter.identifier = "Longform";
        longformAdapter.setRecyclerView(recyclerViewLongform, RecyclerView.HORIZONTAL);
        longformAdapter.enablePrefetch();

    }

    public void setPremiumAdapter() {

        premiumAdapter = new ChannelAdapter(getActivity(), listDataManager.premiumChannels);
        premiumAdapter.channelListener = this;
        premiumAdapter.identifier = "Premium";
        premiumAdapter.setRecyclerView(recyclerViewPremium, RecyclerView.HORIZONTAL);
        premiumAdapter.enablePrefetch();

    }

    public void setChannelAdapter() {

        // The suggested channels container is not shown here; only updateListData changes it, and
        // only when the user is logged in.
        channelAdapter = new ChannelAdapter(getActivity(), listDataManager.suggestedV2Channels);
        channelAdapter.channelListener = this;
        channelAdapter.identifier = "SuggestedV2";
        channelAdapter.setRecyclerView(recyclerViewChannel, RecyclerView.HORIZONTAL);
        channelAdapter.enablePrefetch();

    }

    public void setNearChannelAdapter() {

        nearChannelAdapter = new ChannelAdapter(getActivity(), listDataManager.nearChannels);
        nearChannelAdapter.channelListener = this;
        nearChannelAdapter.identifier = "Near";
        nearChannelAdapter.setRecyclerView(recyclerViewNearChannel, RecyclerView.HORIZONTAL);
        nearChannelAdapter.enablePrefetch();
    }

    public void setPlaylistAdapter() {

        // The suggested playlists carousel follows the same pattern as the channel carousels, with
        // this fragment as playlistListener.
        playlistCardAdapter = new PlaylistCardAdapter(getActivity(), listDataManager.suggestedPlaylist);
        playlistCardAdapter.playlistListener = this;
        playlistCardAdapter.identifier = "Suggested";
        playlistCardAdapter.setRecyclerView(recyclerViewPlaylists, RecyclerView.HORIZONTAL);
        playlistCardAdapter.enablePrefetch();
    }

    @Override
    public void onChannelClicked(Channel channel, String source) {
        if (!homeListener.onCheckConnectivity()) return;
        geoManager.currentChannel = channel;
        NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        Bundle bundle = new Bundle();
        // The title passed is a string resource id. Longform takes precedence over premium, so a
        // longform premium channel is titled Longform; otherwise premium channels get
        // PremiumChannel and all others Channel.
        int title =
                channel.isPremium() ? R.string.PremiumChannel : R.string.Channel;
        bundle.putInt("title", channel.isLongform ? R.string.Longform : title);
        navController.navigate(R.id.channel_navigation, bundle);
        logChannelClick(String.valueOf(channel.channelId), source);
    }

    /**
     * Redraws the map markers from ListDataManager's mapList around the current position. The work
     * is posted to the UI thread because this can be reached from update, and exceptions such as
     * getActivity returning null after detach are swallowed.
     */
    public void updateMap() {
        LLog.log("updateMap");
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mapViewHelper.updateMap(gpsManager.getLatLng(), ListDataManager.getInstance().mapList, false);
                }
            });
        } catch (Exception e) {

        }
    }


    /**
     * Dispatches on which singleton sent the notification and, for most, on the string payload.
     * The checks are independent ifs, but they compare against different singleton classes, so
     * each notification matches one branch. A FeaturedApi notification rebuilds the banners
     * whatever the payload; a "language" change from settings recenters the camera and reapplies
     * the background location options in the same way as a new fix.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        if (observable == ProfileApi.getInstance()) {
            if (data.equals("OnMeOk")) {
                updateCallCreate();
            }
        }
        if (observable == settings) {
            if (data.equals("language")) {
                onLocationAvailable(gpsManager.location);
                gpsManager.setLocationBackgroudOptions();
            }
        }
        if (observable == gpsManager)
        {
            if (data.equals("onLocationAvailable"))
            try {
                onLocationAvailable(gpsManager.location);
                gpsManager.setLocationBackgroudOptions();
            } catch (Exception e) {

            }
        }
        // When the user is not logged in, the personal sections are hidden: history, newest,
        // followed, likes and the selected-for-you section.
        if (observable == geoManager) {
            if (data.equals("userNotLogged")) {
                layoutHistory.setVisibility(View.GONE);
                layoutNotFollowed.setVisibility(View.GONE);
                layoutFollowed.setVisibility(View.GONE);
                layoutYourLikes.setVisibility(View.GONE);
                layoutRecommended.setVisibility(View.GONE);

            }
        }
        if (observable == FeaturedApi.getInstance()) {
            setBannerAdapter();
        }
        if (observable == listDataManager) {
            try {
                // Failures while refreshing a list are swallowed here so one bad notification does
                // not affect the others.
                updateListData(data);
            } catch (Exception e) {

            }

        }
    }

    /**
     * Each payload name refreshes one adapter in place via setList. Sections tied to personal data
     * (recent, liked, followed, not followed) are forced VISIBLE when their payload arrives, even
     * if the list is empty, whereas the near section checks the size. Casting the payload to
     * String throws for non-string data; the catch below logs it.
     */
    void updateListData(Object data) {
        try {
            String str = (String) data;
            if (data.equals("onSuggestedPlaylistsDataAvailable"))
                playlistCardAdapter.setList(listDataManager.suggestedPlaylist);

            if (data.equals("onSuggestedV2ChannelsDataAvailable")) {
                channelAdapter.setList(listDataManager.suggestedV2Channels);
                // Suggested channels appear only for a logged-in user with at least one
                // suggestion. For example, a logged-out user with five suggestions still sees the
                // section hidden.
                if (UserManager.getInstance().logged() && listDataManager.suggestedV2Channels.size() > 0) {
                    layoutChannels.setVisibility(View.VISIBLE);
                } else {
                        layoutChannels.setVisibility(View.GONE);
                }
            }
            if (data.equals("onNearChannelsDataAvailable")) {
                nearChannelAdapter.setList(listDataManager.nearChannels);

            }
            if (data.equals("onPremiumDataAvailable")) {
                premiumAdapter.setList(listDataManager.premiumChannels);

            }
            if (data.equals("onLongformChannelsDataAvailable")) {
                longformAdapter.setList(listDataManager.longformChannels);
            }
            // New map data moves the helper to the current position with the new list, sends the
            // user's position to the profile service, and then redraws the markers.
            if (data.equals("onMapDataAvailable")) {
                mapViewHelper.updateLocation(gpsManager.getLatLng(), listDataManager.mapList);

                updateUserPosition();
                updateMap();
            }
            if (data.equals("onNearDataAvailable")) {

                layoutNear.setVisibility(listDataManager.nearList.size() > 0 ? View.VISIBLE : View.GONE);
                poiAdapter.setList(listDataManager.nearList);
            }
            if (data.equals("onTrendingDataAvailable")) {
                trendAdapter.setList(listDataManager.trendList);

            }
            if (data.equals("onCinemaDataAvailable"))
                cinemaAdapter.setList(listDataManager.cinemaList);

            if (data.equals("onAuthorsDataAvailable"))
                authorsAdapter.setList(listDataManager.authorsList);

            if (str.equalsIgnoreCase("onPopularRecommendedDataAvailable")) {
            }
            if (str.equalsIgnoreCase("onVisitedPlacesDataAvailable")) {
            }

            if (data.equals("onMost_likedDataAvailable")) {
                mostLikedAdapter.setList(listDataManager.mostlikedList);
            }
            if (data.equals("onRecommendedDataAvailable")) {
                recommendedAdapter.setList(listDataManager.recommendedList);
            }
            if (data.equals("onEventsDataAvailable")) {
                eventsAdapter.setList(listDataManager.eventsList);
            }
            // From here down, each section is shown as soon as its data notification arrives,
            // before the adapter receives the list.
            if (data.equals("onRecentDataAvailable")) {
                layoutHistory.setVisibility(View.VISIBLE);
                recentAdapter.setList(listDataManager.recentlySeenList);
            }
            if (data.equals("onLikedDataAvailable")) {
                layoutYourLikes.setVisibility(View.VISIBLE);
                yourLikesAdapter.setList(listDataManager.yourLikesList);
            }
            if (data.equals("onFollowed_channelsDataAvailable")) {
                layoutFollowed.setVisibility(View.VISIBLE);
                followedAdapter.setList(listDataManager.followedList);
            }
            if (data.equals("onNot_followed_channelsDataAvailable")) {
                layoutNotFollowed.setVisibility(View.VISIBLE);
                newestAdapter.setList(listDataManager.newestList);
            }
        } catch (Exception e) {
            LLog.log(e.getLocalizedMessage());
        }

    }


    /**
     * Null locations are ignored. With a bearing, the camera turns to face the heading at zoom 15
     * with no tilt; without one, it only centers at zoom 15. The target comes from
     * gpsManager.getLatLng(), not from the parameter, which is used only for the log line and the
     * bearing. Both paths skip the animation while googleMap is still null, and initMap applies
     * the location once the map is ready.
     */
    public void onLocationAvailable(Location mLastLocation) {
        if (mLastLocation == null) return;
        LLog.log("Home onLocationAvailable received " + mLastLocation.getLatitude() + " " + mLastLocation.getLongitude());
        if (mLastLocation.hasBearing()) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(gpsManager.getLatLng())      // Sets the center of the map to location user
                    .zoom(15)                   // Sets the zoom
                    .bearing(mLastLocation.getBearing())                // Sets the orientation of the camera to the location bearing
                    .tilt(0)                   // Sets the tilt of the camera to 0 degrees
                    .build();                   // Creates a CameraPosition from the builder

            if (mapViewHelper.googleMap != null)
                mapViewHelper.googleMap.animateCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition));
        } else {
            if (mapViewHelper.googleMap != null)
                mapViewHelper.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        gpsManager.getLatLng(), 15));
        }
    }

    private boolean checkPermission() {
        // Only fine location is checked; a grant of coarse location alone leaves the map's
        // location layer off.
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * cancel drops any scheduled tasks, purge removes cancelled tasks from the queue, and the
     * field is set to null so later calls do nothing. That makes it harmless for both onDetach and
     * onDestroyView to call it.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    void updateUserPosition() {
        // Sends the current position to the profile service. Both the result and any error are
        // only logged, so a failure does not reach the user.
        ProfileApi.getInstance().location(getActivity(), new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String result) {
                LLog.log(result);
            }

            @Override
            public void onError(int errorCode, String description) {
                LLog.log(description);
            }
        });
    }

    @Override
    public void onPlaylistClicked(Playlist playlist) {
        // Does nothing without connectivity. The playlist is handed to the next screen through
        // PlaylistApi's shared playlist field, not as a navigation argument.
        if (!homeListener.onCheckConnectivity()) return;
        PlaylistApi.getInstance().playlist = playlist;
        NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        navController.navigate(R.id.playlist_navigation);

        logPlaylistClick(String.valueOf(playlist.playlistId));
    }

    @Override
    public void onDeleteLoquisRequired(Poi poi) {
    }

    @Override
    public void onPlayLoquisRequired(Poi poi, ArrayList<Poi> poiArrayList, int position) {
        // Plays in place: there is no navigation and no connectivity check. The poi and its
        // surrounding list become the manager's current selection before the poi is handed to the
        // shared AudioPlayerView player.
        geoManager.currentPoi = poi;
        geoManager.currentPoiList = poiArrayList;
        AudioPlayerView.player.setModel(poi);
        logClick(poi);
    }

    @Override
    public void onShowLoquisRequired(Poi poi, ArrayList<Poi> poiArrayList, int position) {
        try {
            if (!homeListener.onCheckConnectivity())
                return;
            poi.origin = "tap";
            geoManager.currentPoi = poi;
            geoManager.currentPoiList = poiArrayList;
            NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
            navController.navigate(R.id.poi_navigation);
            logClick(poi);
        } catch (Exception e) {

        }

    }

    @Override
    public void onLoadLoquisRequired(Channel channel, String source, int position) {

    }

    void logClick(Poi poi){
        // Items without a source are not logged. The event name "click" is shared with channel and
        // playlist clicks, which are told apart by their source value and id key.
        if (poi.source == null) return;
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString("source", poi.source);
        bundle.putString("loquis_id", poi.poiId);

            LLog.log("log poi click "+poi.source);
            mFirebaseAnalytics.logEvent("click", bundle);


    }
    void logChannelClick(String channelId, String source){
        // The channel click event carries the adapter-supplied source string and the channel id in
        // text form.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString("source", source);
        bundle.putString("channel_id", channelId);
        mFirebaseAnalytics.logEvent("click", bundle);

    }

    void logPlaylistClick(String playlistId){
        // Playlist clicks always use the fixed source "playlist" with the playlist id.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString("source", "playlist");
        bundle.putString("playlist_id", playlistId);
        mFirebaseAnalytics.logEvent("click", bundle);
    }

    @Override
    public void onShowUserRequired(User user) {
        // Opens the profile of the tapped author, passing the user id through
        // geoManager.currentUserId. No connectivity check is made here.
        geoManager.currentUserId = user.userId;
        NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        navController.navigate(R.id.profile_user_navigation);
    }
}
