/*
 * Lets the user choose the location of the item being created or edited by panning a map under a
 * fixed target image. It reads the shared SocialPoi.instance when the view is created. When the
 * map is ready, the camera starts at the GPS position, or at MellerenManager.editPoi in edit mode.
 * After the first drag gesture, each time the camera comes to rest its center is written into
 * socialPoi.latlng. An address search in the options menu geocodes the query, sets latlng and
 * moves the camera. Tabs switch the map type, and the next button posts "gotoNextForm" through
 * MellerenManager.
 */
package it.melleren.loquis.ui.addloquis;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;

import it.melleren.loquis.R;
import it.melleren.loquis.SocialPoiMapActivity;
import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.SocialPoi;
import it.melleren.loquis.ui.map.MapViewHelper;

public class FormLocationFragment extends Fragment {

    private AppCompatButton nextForm;
    /**
     * Child map fragment found in initMap; the touch forwarding on targetImage uses its view, so
     * initMap must run before any touch arrives.
     */
    SupportMapFragment mapFragment;
    ImageView targetImage;
    /**
     * The same shared SocialPoi object the other form steps use; this fragment writes the chosen
     * position into its latlng.
     */
    SocialPoi socialPoi;
    private final GPSManager gpsManager = GPSManager.getInstance();
    private final MellerenManager geoManager = MellerenManager.getInstance();
    private GoogleMap googleMap;
    private MapViewHelper mapViewHelper;
    private TabLayout tabs;
    private SearchView searchView;

    // set once the user dragged the map
    private boolean moved=false;

    public FormLocationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_location, container, false);
        socialPoi= SocialPoi.instance;
        nextForm = view.findViewById(R.id.nextForm);
        nextForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The host listens for this MellerenManager notification and moves to the next
                // step.
                MellerenManager.getInstance().proxyNotify("gotoNextForm");
            }
        });
        targetImage = view.findViewById(R.id.targetImage);
        // The target image sits over the map and would otherwise swallow gestures; the listener
        // below hands each touch straight to the map view.
        targetImage.setOnTouchListener(new View.OnTouchListener( ) {

            public boolean onTouch(final View v, final MotionEvent event) {

                // It was calling the parent activity/view to perform the event (scrollview).  So disallow that.
                mapFragment.getView().getParent().requestDisallowInterceptTouchEvent(true);
                // Then, since we know we are on a mapview, we can pass on this event to mapview.
                mapFragment.getView().dispatchTouchEvent(event);
                // Returning true consumes the event on the overlay, so the map's own dispatch is
                // the only handling it gets.
                return true;
            }
        });
        tabs = view.findViewById(R.id.tabs);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                try {
                    // Tab positions 0 to 3 map to normal, hybrid, satellite and terrain; any other
                    // position leaves the type unchanged. Before the map is ready googleMap is
                    // null, and the resulting exception is swallowed.
                    int position = tab.getPosition();
                    if (position == 0)
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    if (position == 1)
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    if (position == 2)
                        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    if (position == 3)
                        googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        initMap();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Requesting the options menu here makes onCreateOptionsMenu inflate the search item each
        // time the fragment resumes.
        setHasOptionsMenu(true);
    }
    /**
     * Picks the camera target in order of increasing priority: the GPS fix, then the edited item's
     * coordinates in edit mode, then socialPoi.latlng once the user has dragged. For example, an
     * edit that has not been dragged centers on editPoi at zoom 14, and the same edit after a drag
     * returns to the saved center. Nothing animates while googleMap is still null.
     */
    void setMapPosition() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                checkMapPermission();
                LatLng ll=gpsManager.getLatLng();
                if (socialPoi.editMode()) {
                    ll=new LatLng(geoManager.editPoi.lat,geoManager.editPoi.lng);
                }
                if (moved) {
                    // keep current position
                    ll=socialPoi.latlng;
                }
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(ll)
                        .zoom(14)               // Sets the zoom
                        .tilt(0)                // Sets the tilt of the camera
                        .build();               // Creates a CameraPosition from the builder
                if (googleMap!=null) {
                    googleMap.animateCamera(CameraUpdateFactory
                            .newCameraPosition(cameraPosition));
                }

            }});

    }

    /**
     * Init google maps
     */
    void initMap() {
        // MapViewHelper keeps its own googleMap reference, which the ready callback fills and the
        // UI runnable then checks.
        mapViewHelper = new MapViewHelper(getActivity());

        mapFragment = (SupportMapFragment) this.getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The map is stored in both this fragment and the helper before the runnable below
                // reads mapViewHelper.googleMap.
                FormLocationFragment.this.googleMap = googleMap;
                mapViewHelper.setGoogleMap(googleMap);
                FormLocationFragment.this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (mapViewHelper.googleMap != null) {
                                // The my-location layer needs location permission, so it is only
                                // enabled when that permission is granted.
                                if (checkMapPermission()) {
                                    mapViewHelper.googleMap.setMyLocationEnabled(true);
                                }
                                mapViewHelper.enableUISettings();
                                setMapPosition();
                            }
                        } catch (Exception e) {
                        }
                    } });

                // Map clicks, camera moves and markers are wired, but only idle, move-start and
                // marker taps do anything.
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                    }
                });
                googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // Before any gesture, the programmatic animation from setMapPosition does
                        // not overwrite latlng. After the first drag, every camera rest, including
                        // one after an address search, stores the current center.
                        if (moved) {
                            socialPoi.latlng = mapViewHelper.googleMap.getCameraPosition().target;
                        }
                    }
                });
                googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                    @Override
                    public void onCameraMoveStarted(int reason) {
                        // Only gesture-started moves set the flag; animations started by code
                        // leave it false, and nothing resets it to false.
                        if (reason==GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                            moved=true;
                        }
                    }
                });
                googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                    }
                });
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Tapping a marker opens SocialPoiMapActivity; returning true tells the
                        // Maps API to skip its default marker behavior.
                        Intent gender = new Intent(getActivity(), SocialPoiMapActivity.class);
                        startActivity(gender);
                        return true;
                    }
                });
            }
        });
    }

    /**************************************************************************
     * Map support
     **************************************************************************/

    private boolean checkMapPermission() {
        // True only when fine location permission has already been granted; it does not request
        // the permission.
        return ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_map_search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem!=null) {
             searchView = (SearchView) searchItem.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // The query is geocoded through MellerenManager; a null result leaves latlng
                    // and the camera unchanged.
                    LatLng ll = geoManager.getLocationFromAddress(getActivity(), query);
                    if (ll != null) {
                        // The found position is stored even if the user has not dragged yet, so a
                        // search alone is enough to choose the location.
                        socialPoi.latlng = ll;
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(ll).zoom(14).tilt(0).build();
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                    // Returning false leaves the SearchView's default submit handling in place.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    // Look when user clear search, to remove focus and hide keyboard as well
                    if(newText.equals("")){
                        searchView.clearFocus();
                    }

                    return false;
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }
}
