package com.huawei.hms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for HMS Location Kit's {@code FusedLocationProviderClient}. Requests are handed on to
 * Android's {@link LocationManager}: each fix reaches the callback as a {@link LocationResult}, or
 * is sent through the PendingIntent with an extra that {@link LocationResult#extractResult} reads.
 */
public class FusedLocationProviderClient {
    /**
     * Keyed by callback or PendingIntent for the whole process, because callers fetch a new
     * client for each call and remove updates through another client than the one that added them.
     */
    private static final Map<Object, LocationListener> LISTENERS = new HashMap<>();

    private final Context context;
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Succeeds with null when no provider has a fix yet. */
    public Task<Location> getLastLocation() {
        try {
            return Tasks.fromResult(LocationFeed.lastKnown(manager));
        } catch (SecurityException e) {
            return Tasks.fromException(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        return register(callback, request, location ->
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location))), looper);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final PendingIntent pendingIntent) {
        return register(pendingIntent, request, location -> send(pendingIntent, location), Looper.getMainLooper());
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        remove(callback);
        return Tasks.fromResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        remove(pendingIntent);
        return Tasks.fromResult(null);
    }

    private Task<Void> register(Object key, LocationRequest request, LocationListener listener, Looper looper) {
        synchronized (LISTENERS) {
            // A new request under the same key replaces the earlier one, as in the real service.
            remove(key);
            try {
                LocationFeed.register(manager, request.fastestInterval, request.smallestDisplacement, listener, looper);
            } catch (SecurityException | IllegalArgumentException e) {
                manager.removeUpdates(listener);
                return Tasks.fromException(e);
            }
            LISTENERS.put(key, listener);
        }
        return Tasks.fromResult(null);
    }

    private void remove(Object key) {
        LocationListener listener;
        synchronized (LISTENERS) {
            listener = LISTENERS.remove(key);
        }
        if (listener != null) {
            manager.removeUpdates(listener);
        }
    }

    private void send(PendingIntent pendingIntent, Location location) {
        Intent fillIn = new Intent();
        fillIn.putParcelableArrayListExtra(LocationResult.EXTRA_LOCATIONS, new ArrayList<>(Collections.singletonList(location)));
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            // Its owner cancelled it: nobody listens any more.
            remove(pendingIntent);
        }
    }
}
