package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for play-services-maps' GoogleMap. The map renderer is not rebuilt: the map view shows a
 * plain background. What the app's code relies on is kept for real: markers (a list, see
 * {@link #getMarkers()}), the camera (moves fire the camera move-started and move listeners at
 * once and the idle listener from the main looper, as an animation's end would), map type, style,
 * UiSettings and the my-location switch. The map view turns a drag into a gesture camera move and
 * a tap into a click: on a marker within 24 dp (or on its open info window, which covers it), else
 * on the map. With the my-location layer and button on, the view shows a plain "My location"
 * button that calls the app's listener and, unless it consumes the click, centres the camera on the
 * newest location the platform LocationManager knows.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final float MARKER_TAP_RADIUS_DP = 24f;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable idle = new Runnable() {
        @Override
        public void run() {
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        }
    };
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Marker.Owner markerOwner = new Marker.Owner() {
        @Override
        public void onRemove(Marker marker) {
            markers.remove(marker);
            if (infoWindowMarker == marker) {
                infoWindowMarker = null;
            }
        }

        @Override
        public void onInfoWindow(Marker marker, boolean shown) {
            if (shown) {
                // Only one info window is open at a time.
                Marker previous = infoWindowMarker;
                infoWindowMarker = marker;
                if (previous != null && previous != marker) {
                    previous.hideInfoWindow();
                }
            } else if (infoWindowMarker == marker) {
                infoWindowMarker = null;
            }
        }
    };

    private MapSurface view;
    private boolean loaded;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private Marker infoWindowMarker;
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mapStyle;
    private boolean myLocationEnabled;

    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;

    GoogleMap(Context context) {
        this.context = context;
        uiSettings.onChange = this::updateControls;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markerOwner);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
        infoWindowMarker = null;
    }

    /** The markers on the map, oldest first (a stand-in accessor, for tests). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, width(), height(), density());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        return true;
    }

    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    /** Like the real layer, it needs a location permission to be switched on. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
        updateControls();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    void setView(MapSurface view) {
        this.view = view;
        updateControls();
    }

    private void updateControls() {
        if (view != null) {
            view.showMyLocationButton(myLocationEnabled && uiSettings.isMyLocationButtonEnabled());
        }
    }

    void onMyLocationButtonClick() {
        if (myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick()) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        if (newest != null) {
            animateCamera(CameraUpdateFactory.newLatLng(new LatLng(newest.getLatitude(), newest.getLongitude())));
        }
    }

    /** The first frame is drawn: like the real map, report the camera idle once. */
    void onMapLoaded() {
        if (!loaded) {
            loaded = true;
            scheduleIdle();
        }
    }

    void onGestureStarted() {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
        }
    }

    /** Pans the camera by a drag of dx, dy pixels. */
    void onGesturePan(float dx, float dy) {
        Point center = new Point(width() / 2 + Math.round(dx), height() / 2 + Math.round(dy));
        LatLng target = getProjection().fromScreenLocation(center);
        setCamera(new CameraPosition(target, cameraPosition.zoom, cameraPosition.tilt, cameraPosition.bearing));
    }

    void onGestureEnded() {
        scheduleIdle();
    }

    void onTap(float x, float y) {
        Marker hit = markerAt(x, y);
        if (hit == null) {
            // A tap on the map closes the open info window.
            if (infoWindowMarker != null) {
                infoWindowMarker.hideInfoWindow();
            }
            if (mapClickListener != null) {
                mapClickListener.onMapClick(getProjection().fromScreenLocation(new Point(Math.round(x), Math.round(y))));
            }
        } else if (hit == infoWindowMarker) {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(hit);
            }
        } else if (markerClickListener == null || !markerClickListener.onMarkerClick(hit)) {
            // The default: open the marker's info window and centre the camera on it.
            hit.showInfoWindow();
            animateCamera(CameraUpdateFactory.newLatLng(hit.getPosition()));
        }
    }

    private Marker markerAt(float x, float y) {
        Projection projection = getProjection();
        float radius = MARKER_TAP_RADIUS_DP * density();
        // The last added marker is drawn on top, so it is hit first.
        for (int i = markers.size() - 1; i >= 0; i--) {
            Point point = projection.toScreenLocation(markers.get(i).getPosition());
            if (Math.hypot(point.x - x, point.y - y) <= radius) {
                return markers.get(i);
            }
        }
        return null;
    }

    private void moveCamera(CameraUpdate update, int reason) {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(reason);
        }
        setCamera(update.move.apply(cameraPosition, width(), height(), density()));
        scheduleIdle();
    }

    private void setCamera(CameraPosition position) {
        double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, position.target.latitude));
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        cameraPosition = new CameraPosition(new LatLng(latitude, position.target.longitude), zoom, position.tilt, position.bearing);
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }

    private void scheduleIdle() {
        // A new move replaces one still under way, so only the last one reports idle.
        mainHandler.removeCallbacks(idle);
        mainHandler.post(idle);
    }

    private int width() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : metrics().widthPixels;
    }

    private int height() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : metrics().heightPixels;
    }

    private float density() {
        return metrics().density;
    }

    private DisplayMetrics metrics() {
        return context.getResources().getDisplayMetrics();
    }
}
