package it.melleren.loquis.model;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Process-wide source of the device's position while the app runs. Fixes come from Android's
 * LocationManager and, while the app is in the background in navigator mode, from the
 * LocationTracker service. Every accepted fix updates location, lastUserLocation and kmh, then
 * observers receive "onLocationAvailable".
 *
 * The request follows two settings: the foreground options (the map's navigator, frequent
 * updates) or the background options (browsing, sparse updates), and LoquisSettings' gpsMode,
 * in the order SettingMapActivity lists it: 0 (best) uses both providers with no distance filter,
 * 1 the GPS provider with a 1 m step, 2 (low) the network provider.
 */
public class GPSManager extends Observable implements Observer, LocationListener {

    private static GPSManager instance;

    private static final long FOREGROUND_INTERVAL_MS = 1000;
    private static final long BACKGROUND_INTERVAL_MS = 10000;
    // A fix this much newer than the kept one is taken even if it is less accurate.
    private static final long STALE_MS = 30000;
    // Upper bounds in km/h of velocity indexes 0..4; faster is index 5.
    private static final float[] VELOCITY_STEPS = {6f, 20f, 50f, 80f, 110f};

    /**
     * The position the app works with: the last live fix, or until one arrives the device's last
     * known position. Null while neither exists.
     */
    public Location location;
    /**
     * The last live fix of the user, null until one arrives. It is the same object as location
     * once live fixes come in, which is what PoiPool checks before it plays anything.
     */
    public Location lastUserLocation;
    /** Current speed in km/h. */
    public float kmh = 0f;
    /** A place the user searched for; only shown in the map's log. */
    public Address searchPlace;

    private Context context;
    private LocationManager locationManager;
    private boolean foreground = false;
    private boolean requesting = false;
    private boolean requestForeground;
    private int requestMode = -1;

    private GPSManager() {
    }

    /**
     * Gives the singleton its context and seeds location with the last known fix. The instance is
     * kept, not replaced, because fragments and managers hold it from their field initialisers.
     */
    public static GPSManager initialize(Context context) {
        GPSManager manager = getInstance();
        manager.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        manager.locationManager = (LocationManager) manager.context.getSystemService(Context.LOCATION_SERVICE);
        if (manager.location == null)
            manager.location = manager.lastKnownLocation();
        return manager;
    }

    /**
     * Created on first use, before initialize, since many classes take it in field initialisers.
     */
    public static synchronized GPSManager getInstance() {
        if (instance == null)
            instance = new GPSManager();
        return instance;
    }

    /**
     * Starts location updates with the current options. Without location permission nothing is
     * requested, and the next start or options change tries again.
     */
    public void start() {
        requestUpdates(true);
    }

    public void setLocationForegroudOptions() {
        foreground = true;
        requestUpdates(false);
    }

    public void setLocationBackgroudOptions() {
        foreground = false;
        requestUpdates(false);
    }

    public boolean isLocationAvailable() {
        return location != null;
    }

    public float getLat() {
        return location != null ? (float) location.getLatitude() : 0f;
    }

    public float getLng() {
        return location != null ? (float) location.getLongitude() : 0f;
    }

    public LatLng getLatLng() {
        return new LatLng(getLat(), getLng());
    }

    /**
     * 0 (walking) to 5 (motorway) from kmh. PoiPool and MapFragment index their radius and zoom
     * tables with it.
     */
    public int getVelocityIndex() {
        int i = 0;
        while (i < VELOCITY_STEPS.length && kmh >= VELOCITY_STEPS[i])
            i++;
        return i;
    }

    /**
     * Fixes from the LocationTracker service while the app is in the background.
     */
    public void setBackgroundLocation(Location newLocation) {
        onNewLocation(newLocation);
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        onNewLocation(newLocation);
    }

    // Kept for older platforms, where these are abstract in LocationListener.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Re-requests updates when the user picks another GPS mode.
     */
    @Override
    public void update(Observable observable, Object data) {
        if ("gpsMode".equals(data))
            requestUpdates(true);
    }

    private void onNewLocation(Location newLocation) {
        if (newLocation == null || !isBetter(newLocation))
            return;
        kmh = speedKmh(newLocation);
        lastUserLocation = newLocation;
        location = newLocation;
        setChanged();
        notifyObservers("onLocationAvailable");
    }

    /**
     * With two providers a coarse network fix can follow a precise GPS one; it is taken only when
     * the kept fix has gone stale or the new one is not much less accurate.
     */
    private boolean isBetter(Location newLocation) {
        Location old = lastUserLocation;
        if (old == null)
            return true;
        long age = newLocation.getTime() - old.getTime();
        if (age > STALE_MS)
            return true;
        if (age < 0)
            return false;
        return !newLocation.hasAccuracy() || !old.hasAccuracy()
                || newLocation.getAccuracy() <= old.getAccuracy() + 50f;
    }

    /**
     * The fix's own speed when it has one, else the distance from the previous fix over the time
     * between them.
     */
    private float speedKmh(Location newLocation) {
        if (newLocation.hasSpeed())
            return newLocation.getSpeed() * 3.6f;
        Location old = lastUserLocation;
        if (old == null)
            return 0f;
        long ms = newLocation.getTime() - old.getTime();
        if (ms <= 0)
            return kmh;
        return old.distanceTo(newLocation) / (ms / 1000f) * 3.6f;
    }

    private Location lastKnownLocation() {
        Location best = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime()))
                    best = l;
            }
        } catch (Exception e) {
            // no permission yet, or no location service
        }
        return best;
    }

    /**
     * Registers for updates from the providers of the current GPS mode. Unless forced, nothing is
     * done while the same options are already in force, since HomeFragment sets its options again
     * on every fix.
     */
    private void requestUpdates(boolean force) {
        if (locationManager == null)
            return;
        // Registering again is harmless, and reaches a settings instance that initialize replaced.
        LoquisSettings.getInstance().addObserver(this);
        int mode = LoquisSettings.getInstance().getGpsMode();
        if (requesting && !force && mode == requestMode && foreground == requestForeground)
            return;

        List<String> providers = providersFor(mode);
        long interval = foreground ? FOREGROUND_INTERVAL_MS : BACKGROUND_INTERVAL_MS;
        float minDistance = mode == 0 ? 0f : (mode == 1 ? 1f : 10f);
        try {
            locationManager.removeUpdates(this);
            requesting = false;
            for (String provider : providers) {
                locationManager.requestLocationUpdates(provider, interval, minDistance, this, Looper.getMainLooper());
                requesting = true;
            }
            requestMode = mode;
            requestForeground = foreground;
            if (location == null)
                location = lastKnownLocation();
        } catch (SecurityException e) {
            LLog.log("GPSManager no location permission");
        } catch (Exception e) {
            LLog.log("GPSManager " + e.getLocalizedMessage());
        }
    }

    /**
     * The mode's providers that this device has; if it has none of them, whichever of GPS and
     * network it has.
     */
    private List<String> providersFor(int mode) {
        List<String> wanted = new ArrayList<>();
        if (mode == 2) {
            wanted.add(LocationManager.NETWORK_PROVIDER);
        } else if (mode == 1) {
            wanted.add(LocationManager.GPS_PROVIDER);
        } else {
            wanted.add(LocationManager.GPS_PROVIDER);
            wanted.add(LocationManager.NETWORK_PROVIDER);
        }
        List<String> all = locationManager.getAllProviders();
        List<String> result = new ArrayList<>();
        for (String p : wanted)
            if (all.contains(p))
                result.add(p);
        if (result.isEmpty()) {
            if (all.contains(LocationManager.GPS_PROVIDER))
                result.add(LocationManager.GPS_PROVIDER);
            if (all.contains(LocationManager.NETWORK_PROVIDER))
                result.add(LocationManager.NETWORK_PROVIDER);
        }
        return result;
    }
}
