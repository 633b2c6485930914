/*
 * Shows a Google map of points of interest (Poi) and runs a navigator that follows the GPS
 * position unless the user has recently moved the map or has locked it. The fragment observes
 * GPSManager, MellerenManager, ListDataManager and PoiPool, and in channel mode the current
 * Channel, and it reacts in update() to their string events. onActivityCreated picks one of four
 * modes: playlist (the PlaylistApi playlist is set), channel, address, or the general map list.
 * getPoiList and reloadItems branch on the same mode checks. Each camera idle event either
 * refetches items around the map centre through reloadItems, or redraws the markers and lets
 * PoiPool choose the next item. A 10-second Handler timer recentres the camera on the GPS position
 * while the fragment is not in manual mode.
 */
package it.melleren.loquis.ui.map;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;

import it.melleren.loquis.LoquisApp;
import it.melleren.loquis.R;
import it.melleren.loquis.SettingMapActivity;
import it.melleren.loquis.api.PlaylistApi;
import it.melleren.loquis.components.AudioPlayerView;
import it.melleren.loquis.model.Channel;
import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.LoquisSettings;
import it.melleren.loquis.model.Playlist;
import it.melleren.loquis.model.Poi;
import it.melleren.loquis.model.PoiPool;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.model.SpeechInterface;
import it.melleren.loquis.model.SpeechManagerFactory;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends Fragment implements Observer {

    /**
     * Created in onActivityCreated. Its googleMap stays null until getMapAsync delivers the map,
     * which is why camera calls check it first.
     */
    private MapViewHelper mapViewHelper;

    private GPSManager gpsManager;
    private MellerenManager geoManager;

    private AppCompatButton buttonNavigator;

    private ImageButton buttonNavigator2;

    private SearchView searchView;

    private ImageButton buttonMute;

    private LinearLayout paddingArea;

    /**
     * The first camera idle after the view is created frames the initial bounds instead of loading
     * items. onLocationAvailable ignores GPS fixes until that has happened.
     */
    private boolean firstIdle = true;
    /**
     * Time of the last user gesture, in whole seconds since the epoch. 0 means no gesture, so
     * isManualMode sees a huge difference and returns false.
     */
    private Long gestureTime0 = 0L;

    /**
     * Number of seconds after a gesture that manual mode lasts. A gesture at t=1000 keeps manual
     * mode at t=1030 (30 < 45) but not at t=1046 (46).
     */
    private int  maxGestureLimit = 45;

    /**
     * onActivityResult only handles results that carry this request code.
     */
    private static final int AUTOCOMPLETE_REQUEST_CODE = 1769;

    /**
     * isChannelMode, isAddressMode and getPoiList test these fields for null. onActivityCreated
     * fills them from the shared managers.
     */
    private Channel channel;  // Only channel mode

    private Address address;  // Only address mode

    private Playlist playlist;  // Only playlist mode...

    /**
     * Last list handed to PoiPool. The channel success handler and updateItems replace it.
     */
    ArrayList<Poi> loquisList = new ArrayList<>();

    private PoiPool poiPool;

    /**
     * Centre of the most recent reload request, starting at the GPS position. updateItems
     * relocates the markers around it, so reloadItems sets it before issuing a request.
     */
    public LatLng lastLoadLocation = null;

    /**
     * Set once a request has been issued, and cleared by updateItems or by the LoquisQueryError
     * event.
     */
    public boolean loading = false;

    /**
     * While true, isManualMode returns true whatever the gesture time, so neither the timer nor
     * GPS fixes move the camera. It starts true in the channel, address and playlist modes.
     */
    private boolean navigatorLocked = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_map, container, false);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu before deciding whether this fragment adds its own.
        menu.clear();

        // The address search menu is only offered in the general map mode.
        boolean managed = isPlaylistMode() || isChannelMode() || isAddressMode();

        if (!managed) {
            // Inflate the menu
            inflater.inflate(R.menu.menu_map, menu);

            MenuItem searchItem = menu.findItem(R.id.action_search);
            if (searchItem != null) {
                // The action view is cast without a check, so the menu_map search item must use a
                // SearchView.
                searchView = (SearchView) searchItem.getActionView();

                searchView.setQueryHint(getString(R.string.SearchAddress));

                // listening to search query text change
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // The geocode response is read as JSON, and only the first entry of
                        // "results" is used. Its viewport gives the camera bounds. Any missing key
                        // or an empty array throws, the exception is caught, and the camera stays
                        // where it was.
                        MellerenManager.getInstance().geocode(getActivity(), query, new ServiceCompletionHandler() {
                            @Override
                            public void onSuccess(String responseText) {
                                try {
                                    JSONObject json = new JSONObject(responseText);
                                    JSONArray jsonArray = json.getJSONArray("results");
                                    JSONObject geo0 = jsonArray.getJSONObject(0);
                                    JSONObject geometry = geo0.getJSONObject("geometry");
                                    JSONObject geoViewport = geometry.getJSONObject("viewport");
                                    JSONObject northeast = geoViewport.getJSONObject("northeast");
                                    JSONObject southwest = geoViewport.getJSONObject("southwest");

                                    LatLng southwestLatLng = new LatLng(
                                            southwest.getDouble("lat"),
                                            southwest.getDouble("lng")
                                    );

                                    LatLng northeastLatLng = new LatLng(
                                            northeast.getDouble("lat"),
                                            northeast.getDouble("lng")
                                    );

                                    JSONObject geoLocation = geometry.getJSONObject("location");
                                    LatLng geoLatLng = new LatLng(
                                            geoLocation.getDouble("lat"),
                                            geoLocation.getDouble("lng")
                                    );

                                    LatLngBounds geoBounds = new LatLngBounds(southwestLatLng, northeastLatLng);

                                    // The 1-pixel padding fits the viewport almost edge to edge.
                                    mapViewHelper.googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(geoBounds, 1));

                                    searchView.clearFocus();

                                    // The search counts as a gesture, so the navigator does not
                                    // pull the camera back to the GPS position for the next 45
                                    // seconds.
                                    gestureTime0 = System.currentTimeMillis() / 1000;

                                    updateUINavigator();
                                } catch (Exception e) {

                                }
                            }

                            @Override
                            public void onError(int responseCode, String errorMessage) {

                            }
                        });

                        // Returning false lets the SearchView also perform its default submit
                        // action.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                });

            }
        }

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // AudioPlayerView.player is a static instance shared beyond this fragment, so playback is
        // stopped explicitly when the fragment is destroyed.
        if (AudioPlayerView.player.isPlaying()) {
            AudioPlayerView.player.stopx();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        // navigatorMode is set again on start and on resume, so the flag is back on whenever the
        // map returns to the foreground.
        geoManager.navigatorMode = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        geoManager.navigatorMode = true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        buttonNavigator = view.findViewById(R.id.buttonNavigator);

        buttonNavigator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleNavigator();
            }
        });

        buttonNavigator2 = view.findViewById(R.id.buttonNavigator2);

        buttonNavigator2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent openSettingMapIntent = new Intent(getActivity(), SettingMapActivity.class);
                startActivity(openSettingMapIntent);
            }
        });

        buttonMute = view.findViewById(R.id.buttonMute);
        buttonMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips autoplay on the shared manager, and the icon shows the new state.
                geoManager.autoplay = !geoManager.autoplay;

                if (geoManager.autoplay) {
                    buttonMute.setImageResource(R.drawable.icons8_room_sound_filled);
                } else {
                    buttonMute.setImageResource(R.drawable.icons8_no_audio_filled);
                }

            }
        });

        // The view can be recreated while the fragment instance lives on, so the initial-framing
        // flag and the gesture time are reset here.
        firstIdle = true;

        gestureTime0  = 0L;

        // This needs buttonNavigator, which was looked up above.
        updateUINavigator();

        // initMap only requests the map. The listeners are installed later, when getMapAsync calls
        // back.
        initMap();

        paddingArea = view.findViewById(R.id.paddingArea);
        try {
            // The padding area follows the player's current visibility. If reading the player
            // throws, the layout default is kept.
            paddingArea.setVisibility(AudioPlayerView.player.getVisibility());
        } catch (Exception ee) {

        }

        // Starts the 10-second recentring loop. onDestroyView stops it.
        startTimer();

    }

    void initMap() {
        // The map is a child fragment with the id R.id.map inside this fragment's layout.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The helper receives the map before any listener uses mapViewHelper.googleMap.
                mapViewHelper.setGoogleMap(googleMap);

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // The my-location layer needs ACCESS_FINE_LOCATION, so it and the UI
                        // settings are only enabled once the permission is granted.
                        if (checkPermission()) {
                            mapViewHelper.googleMap.setMyLocationEnabled(true);

                            mapViewHelper.enableUISettings();

                            if (gpsManager.isLocationAvailable()) {
                                // An existing fix is handed over here, but onLocationAvailable
                                // returns at once until the first idle has cleared firstIdle.
                                onLocationAvailable(gpsManager.location);
                            }
                        }
                    }
                });

                googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                    @Override
                    public boolean onMyLocationButtonClick() {
                        // The my-location button clears the gesture time, which ends manual mode
                        // unless the navigator is locked. Returning false keeps the map's own
                        // recentring.
                        gestureTime0 = 0L;

                        updateUINavigator();

                        return false;
                    }
                });

                googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                    @Override
                    public void onCameraMoveStarted(int reason) {
                        // Only user gestures start manual mode. Animations started by this
                        // fragment report other reasons, so they do not stop the navigator.
                        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                            gestureTime0 = System.currentTimeMillis() / 1000;

                            updateUINavigator();
                        }
                    }
                });

                googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove()  {

                    }
                });

            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                }
            });

            googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    // The first idle follows the map's initial positioning. It frames the items
                    // once and skips the reload check.
                    if (firstIdle) {
                        firstIdle = false;
                        initMapBounds();
                        return;
                    }

                    LLog.log("LoquisMap idle --------------------------");

                    LatLng centerPosition = mapViewHelper.googleMap.getCameraPosition().target;

                    final boolean reload = needReload(centerPosition);

                    // A reload fetches items around the new centre, and the markers are redrawn
                    // when the data event arrives. Otherwise the current list is redrawn at once.
                    if (reload) {
                        LLog.log("LoquisMap needReload");

                        reloadItems(centerPosition);
                    } else {
                        updateMap(centerPosition);

                        // PoiPool is only asked to choose the next item while the navigator is
                        // following.
                        if (!isManualMode()) {
                            poiPool.process();
                        }
                    }
                }
            });

            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    try {
                        // skipRefresh is raised before the info window opens. Returning false
                        // keeps the map's default marker behaviour.
                        mapViewHelper.skipRefresh = true;

                        marker.showInfoWindow();
                    } catch (Exception e) {

                    }

                    return false;
                }
            });

            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // The marker tag is expected to hold the Poi. Markers without a tag are
                    // ignored.
                    final Poi poi = (Poi) marker.getTag();

                    if (poi != null) {
                        poi.origin = "tap";

                        poi.source = "navigator";

                        // A tapped Poi becomes the single current item, and currentPoiList is
                        // cleared.
                        geoManager.currentPoi = poi;
                        geoManager.currentPoiList = null;

                        AudioPlayerView.player.setModel(poi);

                        mapViewHelper.setDynamicMarker(poi);
                    }
                }
            });
        }
    });
    }

    void toggleNavigator() {
        // If the navigator is following, this locks it. If it is in manual mode for any reason, it
        // unlocks and recentres. Example: a gesture 10 s ago makes isManualMode true, so
        // navigatorLocked becomes false, the gesture time is cleared and the camera returns to the
        // GPS position.
        navigatorLocked = !isManualMode();

        if (!navigatorLocked) {
            gestureTime0 = 0L;

            LatLng curLatLng = gpsManager.getLatLng();

            animateCamera(curLatLng);
        } else {
            gestureTime0 = System.currentTimeMillis() / 1000;
        }

        updateUINavigator();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The shared player is hidden once this fragment leaves its activity.
        AudioPlayerView.player.hide();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // This runs after onViewCreated and before onStart, which reads geoManager.
        super.onActivityCreated(savedInstanceState);

        gpsManager = GPSManager.getInstance();

        // Seeds the reload reference with the GPS position, so the first needReload compares
        // against the user's location.
        lastLoadLocation = gpsManager.getLatLng();

        gpsManager.addObserver(this);

        geoManager = MellerenManager.getInstance();

        geoManager.addObserver(this);

        // Autoplay is forced on each time the fragment is set up, whatever the mute button chose
        // before.
        geoManager.autoplay = true;  // Sempre attivato in mappa

        ListDataManager.getInstance().addObserver(this);

        poiPool = PoiPool.getInstance();

        poiPool.addObserver(this);

        gpsManager.setLocationForegroudOptions();

        mapViewHelper = new MapViewHelper(getActivity());

        if (geoManager.currentChannel != null) {
            try {
                channel = geoManager.currentChannel;

                channel.addObserver(this);
                // The host activity is also registered as a channel observer. If it does not
                // implement Observer, the cast throws and the catch below logs it.
                channel.addObserver((Observer) getActivity());

                poiPool.setLoquisList(getPoiList());

                // In channel, address and playlist modes the navigator starts locked, so the
                // camera stays on the content instead of following GPS.
                navigatorLocked = true;
            } catch (Exception ee) {
                LLog.log("MapFragment channel " + ee.getLocalizedMessage());
            }
        }

        if (geoManager.currentAddress != null) {
            try {
                address = geoManager.currentAddress;

                poiPool.setLoquisList(getPoiList());

                navigatorLocked = true;
            } catch (Exception ee) {
                LLog.log("MapFragment channel " + ee.getLocalizedMessage());
            }
        }

        if (isPlaylistMode()) {
            try {
                playlist = PlaylistApi.getInstance().playlist;

                ArrayList<Poi> cList = getPoiList();

                // getPoiList reads the playlist field just assigned, so that assignment must come
                // first.
                poiPool.setLoquisList(cList);

                navigatorLocked = true;
            } catch (Exception ee) {
                LLog.log("MapFragment channel " + ee.getLocalizedMessage());
            }
        }

        // General mode uses ListDataManager's map list.
        if (!isPlaylistMode() && !isChannelMode() && !isAddressMode()) {
            poiPool.setLoquisList(getPoiList());
        }

        // onCreateOptionsMenu reads the mode fields, so the menu is requested only after they are
        // set.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        stopTimer();

        // Every observer registration made in onActivityCreated is removed here. Otherwise the
        // singletons would keep calling a fragment whose view is gone.
        gpsManager.deleteObserver(this);

        geoManager.deleteObserver(this);

        ListDataManager.getInstance().deleteObserver(this);

        if (isChannelMode()) {
            channel.deleteObserver(this);
            // Mirrors the cast in onActivityCreated, but removes the activity only when it really
            // is an Observer.
            if (getActivity() instanceof Observer) {
                channel.deleteObserver((Observer) getActivity());
            }
            // Clearing channel ends channel mode for this instance.
            channel = null;
        }

        poiPool.deleteObserver(this);

        // Ends PoiPool's processing together with the view.
        poiPool.stop();
    }

    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);  // Always call the superclass first
    }

    void updateUINavigator() {
        if (isManualMode()) {
            // The button shows the action it will take: start when the navigator is idle, stop
            // when it is following.
            buttonNavigator.setText(R.string.StartNavigator);
        } else {
            buttonNavigator.setText(R.string.StopNavigator);
        }
    }

    boolean isPlaylistMode() {
        // Playlist mode depends only on the shared PlaylistApi state, not on this fragment's
        // playlist field.
        return  PlaylistApi.getInstance().playlist != null;
    }

    boolean needReload(LatLng centerPosition) {
        // Without a network no request could succeed, so no reload is attempted.
        final boolean networkActive = geoManager.isNetworkAvailable();

        if (!networkActive) {
            return false;  // NO Network
        }

        // While a load is pending this reports true, so every idle calls reloadItems again.
        // loading is cleared in updateItems, which runs on onMapDataAvailable or on
        // playlist/channel success, and on LoquisQueryError.
        if (loading) {
            LLog.log("LoquisMap already loading");

            return true;
        }

        // Otherwise MapViewHelper decides from the new centre.
        return mapViewHelper.needReload(centerPosition);
    }

    private boolean checkPermission() {
        boolean hasPermission = (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED);

        return hasPermission;
    }

    void reloadItems(final LatLng centerPosition) {
        // Offline, nothing changes, and loading keeps its previous value.
        final boolean networkActive = geoManager.isNetworkAvailable();

        if (!networkActive) {
            return;  // NO Network
        }

        lastLoadLocation = centerPosition;

        LLog.log("LoquisMap reloadItems " + centerPosition.toString());

        // In playlist mode, items of the playlist are requested around the centre, ordered by
        // distance. Filling params only fails on invalid doubles, and then the partial object is
        // still sent.
        if (isPlaylistMode()) {
            JSONObject params = new JSONObject();

            try {
                params.put("playlist_id", playlist.playlistId);
                params.put("query", "");
                params.put("lat", centerPosition.latitude);
                params.put("lon", centerPosition.longitude);
                params.put("order", "distance_asc");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ListDataManager.getInstance().getLoquisByPlaylist(getActivity(), playlist, params, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String responseText) {
                    // On success PoiPool gets the refreshed playlist items, and updateItems
                    // redraws them and clears loading.
                    poiPool.setLoquisList(getPoiList());

                    updateItems();
                }

                @Override
                public void onError(int responseCode, String errorMessage) {

                }
            });

            // loading is set after the call has been issued, so every later idle reissues the
            // request until a result or a LoquisQueryError arrives.
            loading = true;

            return;
        }

        if (isChannelMode()) {
            JSONObject params = new JSONObject();

            try {
                params.put("channel_id", channel.channelId);
                params.put("query", "");
                params.put("lat", centerPosition.latitude);
                params.put("lon", centerPosition.longitude);
                params.put("order", "distance_asc");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Same request as for playlists, keyed by channel_id. The handler also keeps the list
            // in loquisList.
            ListDataManager.getInstance().getLoquisByChannel(getActivity(), channel, params, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String responseText) {
                    loquisList = getPoiList();

                    poiPool.setLoquisList(loquisList);

                    updateItems();
                }

                @Override
                public void onError(int responseCode, String errorMessage) {

                }
            });

            loading = true;

            return;
        }

        if (isAddressMode()) {

            // In address mode the load always centres on the address, not on the camera centre.
            // The result arrives through the onMapDataAvailable event.
            lastLoadLocation = new LatLng(address.getLatitude(), address.getLongitude());

            ListDataManager.getInstance().getMapItems(getActivity(), lastLoadLocation, "", null);

            loading = true;

            return;
        }

        String filter = null;
        // When only followed channels should be shown, the general request passes the
        // "nav_followed_channels" filter. Otherwise the filter is null.
        boolean mapShowFollowed = LoquisSettings.getInstance().mapOnlyShowFollowed;

        if (mapShowFollowed) {
            filter = "nav_followed_channels";
        }

        ListDataManager.getInstance().getMapItems(getActivity(), centerPosition, filter, null);

        loading = true;
    }

    void updateMap(LatLng centerPosition) {
        try {
            // Drawing runs on the UI thread. If the fragment is detached, getActivity() returns
            // null, the exception is caught and nothing is drawn.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    ArrayList<Poi> cLoquis = getPoiList();

                    LLog.log("LoquisMap update map " + centerPosition.toString() + "+" + gpsManager.searchPlace);

                    // The helper receives the manual flag as well, so it can draw differently
                    // while the user is browsing.
                    mapViewHelper.updateMap(centerPosition, cLoquis, isManualMode());
                }
            });
        } catch (Exception ex) {

        }
    }


    boolean isManualMode() {
        if (navigatorLocked) {
            return true;
        }

        // Example: a gesture at t=1000 keeps manual mode until t=1044. Clock values are truncated
        // to whole seconds, like gestureTime0.
        Long curTime = System.currentTimeMillis() / 1000;

        boolean manualMode = (curTime - gestureTime0) < maxGestureLimit;

        if (manualMode) {
            // While speech is playing, the gesture time moves to now, so manual mode lasts until
            // 45 s after the speech ends. A gesture at 1000 with speech still playing at 1040
            // extends it to 1084.
            if (SpeechManagerFactory.isSpeaking()) {
                gestureTime0 = System.currentTimeMillis() / 1000;
            }
        }

        return manualMode;
    }

    boolean isChannelMode() {
        return (channel != null);
    }

    boolean  isAddressMode() {
        return (address != null);
    }

    /**
     * Channel mode takes precedence over playlist mode, and both over the general map list.
     * Address mode uses the map list.
     */
    ArrayList getPoiList() {

        ArrayList<Poi> cList = ListDataManager.getInstance().mapList;

        if (isPlaylistMode()) {
            cList = playlist.poiList;
        }

        if (isChannelMode()) {
            cList = channel.poiList;
        }

        return cList;
    }

    public void onLocationAvailable(Location location) {

        // Before the first idle the camera is still being framed, so GPS fixes do not move it.
        if (firstIdle) {
            return;
        }

        if (isManualMode()) {
            LLog.log("LoquisMap manual mode...");

            return;
        }

        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // A fix that arrives in automatic mode clears any old gesture time and
                    // refreshes the button label.
                    gestureTime0 = 0L;

                    updateUINavigator();

                    int velocityIndex = gpsManager.getVelocityIndex();

                    // The speed class from GPSManager picks the zoom. Index 0 gives 17, and higher
                    // indexes zoom out down to 12.5 at index 5.
                    float[] arr = new float[]{17f, 16f, 15f, 14.5f, 14f, 12.5f};

                    float normalZoom = arr[velocityIndex];

                    // Offline, the zoom is capped at 12. For example 17 becomes 12, while exactly
                    // 12.5 is kept because the test is a strict greater-than.
                    if (!geoManager.isNetworkAvailable()) {
                        if (normalZoom > 12.5) {
                            normalZoom = 12f;
                        }
                    }

                    // With a bearing, the camera also rotates to the direction of travel. The
                    // target is GPSManager's current position, not the location argument.
                    if (location != null && location.hasBearing()) {
                        CameraPosition mfCameraPosition = new CameraPosition.Builder().target(gpsManager.getLatLng())
                                .zoom(normalZoom)
                                .bearing(location.getBearing())
                                .tilt(0f)
                                .build();

                        if (mapViewHelper.googleMap != null) {
                            mapViewHelper.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(mfCameraPosition));
                        }
                    } else {
                        if (mapViewHelper.googleMap != null) {
                            mapViewHelper.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(gpsManager.getLatLng(), normalZoom));
                        }
                    }
                }
            });
        } catch (Exception ee) {

        }

        // In the background, the fix takes the same reload-or-process decision as the idle
        // listener, using the GPS position instead of the camera centre.
        if (LoquisApp.inBackground) {
            LatLng centerPosition = gpsManager.getLatLng();

            final boolean reload = needReload(centerPosition);

            if (reload) {
                reloadItems(centerPosition);
            } else {
                if (!isManualMode()) {
                    poiPool.process();
                }
            }
        }
    }

    void updateItems() {
        // lastLoadLocation is the centre the data was loaded for, so the markers are placed
        // relative to it rather than to the current camera.
        LLog.log("LoquisMap updateItems " + lastLoadLocation.toString());

        // Clears the pending-load state that needReload checks.
        loading = false;

        ArrayList<Poi> cList = getPoiList();

        loquisList = cList;

        mapViewHelper.updateLocation(lastLoadLocation, cList);

        poiPool.setLoquisList(cList);

        updateMap(lastLoadLocation);
    }


    // Observer pattern
    @Override
    public void update(Observable obs, Object obj) {
        // Each event is a string payload compared by equals. Several checks can match the same
        // call because they are independent ifs.
        if (obs == ListDataManager.getInstance() && obj.equals("onMapDataAvailable")) {
            LLog.log("LoquisMap onMapDataAvailable");

            updateItems();
        }

        // A failed query never calls the playlist/channel handler's onError, only this event.
        if (obs == ListDataManager.getInstance() && obj.equals("LoquisQueryError")) {
            loading = false;
        }

        if (obs==gpsManager && obj.equals("onLocationAvailable")) {
            onLocationAvailable(gpsManager.location);
        }

        if (obs==geoManager) {
            if (obj.equals("onPlayerHidden")) {
                // The padding area tracks the player, so the map controls are not covered when the
                // player is shown.
                paddingArea.setVisibility(View.GONE);
            }

            if (obj.equals("onPlayerShown")) {
                paddingArea.setVisibility(View.VISIBLE);
            }

            if (obj.equals("setPlayUI")) {
            }

            if (obj.equals("setPauseUI")) {
                // Pausing hides the player and resets the markers only while this fragment is
                // resumed.
                if (isResumed()) {
                    // I am in foreground
                    AudioPlayerView.player.hide();

                    mapViewHelper.resetMarkers();
                }
            }

            if (obs instanceof SpeechInterface) {
                if (obj.equals("stop")) {
                }
            }

            if (obj.equals("loquisStopped") || obj.equals("nextLoquisNotAvailable")) {
                // Stop events are ignored while the player is still preparing the next item.
                if (isResumed() && !AudioPlayerView.player.preparing) {
                    AudioPlayerView.player.stopx();

                    AudioPlayerView.player.hide();

                    mapViewHelper.resetMarkers();
                }
            }

            if (obj.equals("reloadMapRequired")) {
                // An explicit reload request fetches items around the GPS position, not the camera
                // centre.
                reloadItems(gpsManager.getLatLng());
            }
        }

        if (obs == poiPool) {
            // Computed once per event. Note that isManualMode can also update gestureTime0 while
            // speech is playing.
            boolean manualMode = isManualMode();

            if (obj.equals("showPoi")) {
                if (!manualMode) {
                    try {
                        // When PoiPool reports an item and the navigator is following, the
                        // manager's current Poi is loaded into the player and highlighted on the
                        // map.
                        geoManager.currentPoiList = null;

                        AudioPlayerView.player.setModel(geoManager.currentPoi);

                        mapViewHelper.setDynamicMarker(geoManager.currentPoi);
                    } catch (Exception ee) {

                    }
                }
            }
        }
    }

    Handler handler;
    Runnable runnable;

    void startTimer() {
        // The Handler binds to the looper of the calling thread. It is created here from
        // onViewCreated, so the timer runs on the UI thread.
        handler = new Handler();

        setTimerInterval();
    }

    void stopTimer() {
        // Removes only the pending runnable. A new one is created each cycle, so the field always
        // holds the one to cancel.
        if (handler != null) {
            if (runnable != null) {
                handler.removeCallbacks(runnable);
            }
        }
    }

    public void setTimerInterval() {
        // Each run schedules the next one, which gives a repeating 10-second cycle.
        runnable = new Runnable() {
            public void run() {
                // Once the fragment is no longer added, the run returns without rescheduling,
                // which ends the loop.
                if (!isAdded()) {
                    LLog.log("LoquisMap timer close");

                    return;
                }

               try {
                    // The camera is recentred only while the navigator is following.
                    if (!isManualMode()) {
                        LatLng curLatLng = gpsManager.getLatLng();

                        animateCamera(curLatLng);
                    }

                } catch (Exception e) {
                    LLog.log("MapFragment " + e.toString());
                }

                setTimerInterval();
            }
        };

        handler.postDelayed(runnable, 10000);  // ogni 10 secondi...
    }

    void animateCamera(LatLng latLng) {
        // Fixed zoom 15, used by the timer and by toggleNavigator.
        if (mapViewHelper.googleMap != null) {
            mapViewHelper.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f));
        }
    }

    void initMapBounds() {
        LatLng curLatLng = gpsManager.getLatLng();

        // The camera is first aligned with the current position and items, before any
        // mode-specific framing.
        ArrayList<Poi> cList = getPoiList();

        mapViewHelper.updateLocation(curLatLng, cList);

        updateMap(curLatLng);

        // In address mode the camera centres on the address at zoom 15, and the move counts as a
        // gesture so the navigator does not pull the camera back to GPS.
        if (isAddressMode()) {
            try {
                gestureTime0 = System.currentTimeMillis() / 1000;

                LatLng addressLatLng = new LatLng(address.getLatitude(), address.getLongitude());

                mapViewHelper.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(addressLatLng, 15f));

                gestureTime0 = System.currentTimeMillis() / 1000;

                updateUINavigator();
            } catch (Exception ee) {

            }

            return;
        }

        // In channel and playlist modes, framing the content also counts as a gesture.
        if (isChannelMode() || isPlaylistMode()) {
            gestureTime0 = System.currentTimeMillis() / 1000;
        }

        try {
            ArrayList<Poi> cLoquis = getPoiList();

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            // At most the first 10 items are framed: 25 items give 10 points, 3 items give 3.
            int count = cLoquis.size() > 10 ? 10 : cLoquis.size();

            for (int i = 0; i < count; i++) {
                Poi poi = cLoquis.get(i);
                LatLng point = new LatLng(poi.lat, poi.lng);
                builder.include(point);
            }

            // With no items the builder has no points and build() throws. The catch leaves the
            // camera unchanged.
            LatLngBounds bounds = builder.build();

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            // Example: a 1080-pixel-wide screen gives 108 pixels of padding on each side.
            int padding = (int) (width * 0.1); // offset from edges of the map 10%

            // The bounds are fitted into a square of screen width by screen width.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, width, padding);

            mapViewHelper.googleMap.animateCamera(cu);

            updateUINavigator();
        } catch (Exception e) {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check that the result was from the autocomplete widget.
        if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Get the user's selected place from the Intent.
                Place place = Autocomplete.getPlaceFromIntent(data);

                try {
                    // A place without a viewport makes newLatLngBounds throw. The catch then
                    // leaves the camera where it is.
                    LatLngBounds geoBounds = place.getViewport();

                    mapViewHelper.googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(geoBounds, 1));
                } catch (Exception ee) {

                }
            }
        }
    }
}
