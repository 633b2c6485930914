package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.HasApiKey;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for play-services-location's FusedLocationProviderClient. Play services' fused provider
 * is a host program; here every request passes on to the platform {@link LocationManager} (which a
 * run or test feeds), listening on each of its providers except the passive one, and delivers each
 * location it gets as a one-location {@link LocationResult}. Like the platform, it needs a location
 * permission.
 */
public class FusedLocationProviderClient implements HasApiKey<Void> {
    /** Live registrations by LocationCallback or PendingIntent, shared by all clients as the host's are. */
    private static final Map<Object, List<LocationListener>> REGISTRATIONS = new HashMap<>();

    private final Context context;
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        checkPermission();
        register(callback, location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location))), looper);
        return Tasks.forResult(null);
    }

    /** Each location is sent through the PendingIntent in an intent that LocationResult can read. */
    public Task<Void> requestLocationUpdates(LocationRequest request, final PendingIntent pendingIntent) {
        checkPermission();
        register(pendingIntent, location -> {
            ArrayList<Location> batch = new ArrayList<>();
            batch.add(location);
            Intent fillIn = new Intent().putParcelableArrayListExtra(LocationResult.EXTRA_LOCATIONS, batch);
            try {
                pendingIntent.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                // The receiver is gone, as the host would find: drop the registration.
                unregister(pendingIntent);
            }
        }, Looper.getMainLooper());
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        unregister(callback);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        unregister(pendingIntent);
        return Tasks.forResult(null);
    }

    /** The newest last known location of the platform's providers (null when there is none). */
    public Task<Location> getLastLocation() {
        checkPermission();
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return Tasks.forResult(newest);
    }

    /** Available when location is switched on and a provider other than the passive one is enabled. */
    public Task<LocationAvailability> getLocationAvailability() {
        boolean available = false;
        if (locationManager.isLocationEnabled()) {
            for (String provider : locationManager.getAllProviders()) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider) && locationManager.isProviderEnabled(provider)) {
                    available = true;
                }
            }
        }
        return Tasks.forResult(new LocationAvailability(available));
    }

    private void checkPermission() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission");
        }
    }

    private void register(Object key, Consumer<Location> delivery, Looper looper) {
        // A new request for the same callback or PendingIntent replaces the old one.
        unregister(key);
        Looper target = looper != null ? looper : (Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        List<LocationListener> listeners = new ArrayList<>();
        for (String provider : locationManager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                // One listener per provider: the platform keeps a single request per listener.
                LocationListener listener = delivery::accept;
                locationManager.requestLocationUpdates(provider, 0L, 0f, listener, target);
                listeners.add(listener);
            }
        }
        synchronized (REGISTRATIONS) {
            REGISTRATIONS.put(key, listeners);
        }
    }

    private void unregister(Object key) {
        List<LocationListener> listeners = null;
        synchronized (REGISTRATIONS) {
            // Matched by equals alone: a PendingIntent made again for the same intent is equal to
            // the one registered, but its hash code need not be the same.
            for (Iterator<Map.Entry<Object, List<LocationListener>>> it = REGISTRATIONS.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Object, List<LocationListener>> entry = it.next();
                if (entry.getKey().equals(key)) {
                    listeners = entry.getValue();
                    it.remove();
                    break;
                }
            }
        }
        if (listeners != null) {
            for (LocationListener listener : listeners) {
                locationManager.removeUpdates(listener);
            }
        }
    }
}
