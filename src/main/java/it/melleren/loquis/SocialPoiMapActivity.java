/*
 * Lets the user pick a location for the shared SocialPoi by moving a map: when Next is pressed,
 * the camera target becomes the point's latlng and the activity closes. The point starts at the
 * GPS position. An address search moves the point and camera to the geocoded place, and clearing
 * the search returns both to the GPS position. The map arrives asynchronously, so callbacks that
 * touch googleMap either check it for null or catch exceptions until onMapReady stores it. Tabs
 * switch the map type, and in edit mode the camera opens on MellerenManager's editPoi.
 */
package it.melleren.loquis;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;

import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.SocialPoi;
import it.melleren.loquis.ui.map.MapViewHelper;

public class SocialPoiMapActivity  extends AppCompatActivity {
    private GoogleMap googleMap;
    private UiSettings uiSettings;
    private SearchView searchView;
    private final GPSManager gpsManager = GPSManager.getInstance();
    private final MellerenManager geoManager = MellerenManager.getInstance();
    AppCompatButton nextButton;
    SocialPoi socialPoi;
    boolean editMode;
    private TabLayout tabs;
    private MapViewHelper mapViewHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_poi_map);
        // The panorama screen uses the same accessor and reads the latlng set here.
        socialPoi = SocialPoi.getInstance(null);
        // Read once at creation; it chooses the camera's starting point in onMapReady.
        editMode = socialPoi.editMode();
        tabs = findViewById(R.id.tabs);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                try {
                    // Tab positions 0 to 3 map to normal, hybrid, satellite and terrain; for
                    // example, tab 2 shows satellite. Before the map is ready, googleMap is null,
                    // the exception is swallowed and the tap has no effect.
                    int pos=tab.getPosition();
                    if(pos==0) googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    if(pos==1) googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    if(pos==2) googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    if(pos==3) googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                }catch(Exception e){}
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        nextButton = findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The chosen point is the centre of the visible map, not a tapped spot. If the
                    // map is not ready yet, the exception is caught and the activity stays open.
                    socialPoi.latlng=googleMap.getCameraPosition().target;
                    finish();
                } catch(Exception e)
                {}
            }
        });
        // Starts the point at the current GPS fix, so it holds a value even if the user leaves
        // without pressing Next.
        socialPoi.latlng=gpsManager.getLatLng();
        searchView = findViewById(R.id.search);
        searchView.setFocusable(true);
        // Expanding the field and then clearing focus shows the search box open without putting
        // the cursor in it.
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String mQuery) {
                // Geocodes the typed address; a null result leaves the point and camera unchanged.
                LatLng latLng=geoManager.getLocationFromAddress(SocialPoiMapActivity.this, mQuery);
                if(latLng!=null) {
                    socialPoi.latlng=latLng;
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(latLng).zoom(14).tilt(0).build();
                    if(googleMap!=null) googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
                // Returning false leaves SearchView's default submit handling in place.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // Only an empty query resets to the GPS position; other text changes are ignored
                // until submit.
                if(newText.equals("")) {
                    socialPoi.latlng=gpsManager.getLatLng();
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(gpsManager.getLatLng()).zoom(14).tilt(0).build();
                    if(googleMap!=null) googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
                return false;
            }
        });
        mapViewHelper = new MapViewHelper(this);
        // The map fragment is declared in the layout under R.id.map and must be a
        // SupportMapFragment for this cast.
        final SupportMapFragment fragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap=map;
                mapViewHelper.setGoogleMap(googleMap);
                uiSettings = googleMap.getUiSettings();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The my-location layer and its button are enabled only when fine location
                        // permission is granted; without it the camera still moves but no location
                        // layer is shown.
                        if(checkPermission()) {
                            googleMap.setMyLocationEnabled(true);
                            uiSettings.setMyLocationButtonEnabled(true);
                            uiSettings.setCompassEnabled(true);
                            uiSettings.setAllGesturesEnabled(true);
                        }
                        LatLng latlng=gpsManager.getLatLng();
                        // In edit mode the camera starts at the coordinates of the point being
                        // edited instead of the GPS fix.
                        if(editMode) latlng=new LatLng(geoManager.editPoi.lat, geoManager.editPoi.lng);
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(latlng).zoom(14).tilt(0).build();
                        if(googleMap!=null) googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                });
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                    }
                });
                map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                    }
                });
                map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                    }
                });
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Returning true consumes marker taps, so the map's default marker
                        // behaviour does not run.
                        return true;
                    }
                });
                map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                    }
                });
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    private boolean checkPermission() {
        // Returns true only when fine location permission is currently granted.
        return ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

}
