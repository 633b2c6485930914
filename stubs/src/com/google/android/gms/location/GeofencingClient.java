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
import android.os.SystemClock;

import com.google.android.gms.common.api.HasApiKey;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for play-services-location's GeofencingClient. Play services watches geofences in its
 * host program; here the client listens to the platform {@link LocationManager} (which a run or
 * test feeds) and, on each location, compares it with every live geofence: a device that comes
 * inside one, or leaves it, gets the geofence's PendingIntent sent with the transition, the ids
 * and the location, which {@link GeofencingEvent#fromIntent} reads. A request's initial trigger
 * fires for geofences the platform's last fix, or else the first location, finds the device in.
 * Dwell is not reported.
 */
public class GeofencingClient implements HasApiKey<Void> {
    /** Geofences by id, per PendingIntent, shared by all clients as the host's are. */
    private static final Map<PendingIntent, Registration> REGISTRATIONS = new LinkedHashMap<>();
    private static final List<LocationListener> LISTENERS = new ArrayList<>();
    private static LocationManager watched;

    private final Context context;
    private final LocationManager locationManager;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Geofencing needs ACCESS_FINE_LOCATION permission");
        }
        Registration registration;
        synchronized (REGISTRATIONS) {
            registration = find(pendingIntent);
            if (registration == null) {
                registration = new Registration(context, pendingIntent);
                REGISTRATIONS.put(pendingIntent, registration);
            }
            for (Geofence geofence : request.getGeofences()) {
                // An id added again replaces the old geofence, as in the library.
                registration.geofences.put(geofence.getRequestId(), (Geofence.Circle) geofence);
                registration.initialTrigger.put(geofence.getRequestId(), request.getInitialTrigger());
            }
        }
        listen();
        // The host knows where the device is: new geofences start from its last fix, so the initial
        // trigger fires at once and leaving them later is an exit.
        Location last = lastLocation();
        if (last != null) {
            registration.evaluate(last);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (REGISTRATIONS) {
            Registration registration = find(pendingIntent);
            if (registration != null) {
                REGISTRATIONS.remove(registration.pendingIntent);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (REGISTRATIONS) {
            for (Registration registration : REGISTRATIONS.values()) {
                for (String id : requestIds) {
                    registration.geofences.remove(id);
                    registration.inside.remove(id);
                }
            }
        }
        return Tasks.forResult(null);
    }

    /** Matched by equals alone: a PendingIntent made again for the same intent is equal to the one added. */
    private static Registration find(PendingIntent pendingIntent) {
        for (Map.Entry<PendingIntent, Registration> entry : REGISTRATIONS.entrySet()) {
            if (entry.getKey().equals(pendingIntent)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** The newest fix the platform holds, if any. */
    private Location lastLocation() {
        Location last = null;
        for (String provider : locationManager.getAllProviders()) {
            Location fix = locationManager.getLastKnownLocation(provider);
            if (fix != null && (last == null || fix.getTime() > last.getTime())) {
                last = fix;
            }
        }
        return last;
    }

    /** One listener per provider of this process's LocationManager, made on the first add. */
    private void listen() {
        synchronized (LISTENERS) {
            if (watched == locationManager && !LISTENERS.isEmpty()) {
                return;
            }
            LISTENERS.clear();
            watched = locationManager;
            for (String provider : locationManager.getAllProviders()) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    LocationListener listener = GeofencingClient::onLocation;
                    locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
                    LISTENERS.add(listener);
                }
            }
        }
    }

    static void onLocation(Location location) {
        List<Registration> registrations;
        synchronized (REGISTRATIONS) {
            registrations = new ArrayList<>(REGISTRATIONS.values());
        }
        for (Registration registration : registrations) {
            registration.evaluate(location);
        }
    }

    /** The geofences added with one PendingIntent and whether the device was last inside each. */
    private static final class Registration {
        final Context context;
        final PendingIntent pendingIntent;
        final Map<String, Geofence.Circle> geofences = new LinkedHashMap<>();
        final Map<String, Integer> initialTrigger = new HashMap<>();
        final Map<String, Boolean> inside = new HashMap<>();

        Registration(Context context, PendingIntent pendingIntent) {
            this.context = context;
            this.pendingIntent = pendingIntent;
        }

        void evaluate(Location location) {
            List<String> entered = new ArrayList<>();
            List<String> exited = new ArrayList<>();
            synchronized (REGISTRATIONS) {
                long now = SystemClock.elapsedRealtime();
                for (Geofence.Circle geofence : new ArrayList<>(geofences.values())) {
                    if (geofence.expiresAt <= now) {
                        geofences.remove(geofence.requestId);
                        inside.remove(geofence.requestId);
                        continue;
                    }
                    float[] distance = new float[1];
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                            geofence.latitude, geofence.longitude, distance);
                    boolean in = distance[0] <= geofence.radius;
                    Boolean was = inside.put(geofence.requestId, in);
                    int wanted;
                    if (was == null) {
                        // The first location: only the request's initial trigger fires.
                        int initial = initialTrigger.get(geofence.requestId);
                        wanted = in ? initial & GeofencingRequest.INITIAL_TRIGGER_ENTER
                                : initial & GeofencingRequest.INITIAL_TRIGGER_EXIT;
                    } else if (was != in) {
                        wanted = in ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                    } else {
                        continue;
                    }
                    if ((geofence.transitionTypes & wanted) != 0) {
                        (in ? entered : exited).add(geofence.requestId);
                    }
                }
            }
            send(Geofence.GEOFENCE_TRANSITION_ENTER, entered, location);
            send(Geofence.GEOFENCE_TRANSITION_EXIT, exited, location);
        }

        void send(int transition, List<String> ids, Location location) {
            if (ids.isEmpty()) {
                return;
            }
            Intent fillIn = new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putExtra(GeofencingEvent.EXTRA_IDS, ids.toArray(new String[0]))
                    .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
            try {
                pendingIntent.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                // The receiver is gone, as the host would find: drop the registration.
                synchronized (REGISTRATIONS) {
                    REGISTRATIONS.remove(pendingIntent);
                }
            }
        }
    }
}
