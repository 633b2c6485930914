package com.huawei.hms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for HMS Location Kit's {@code GeofenceService}. Geofences stay registered per
 * PendingIntent for the process; while any are, fixes from Android's {@link LocationManager} are
 * checked against them, and each enter or exit that a fence asks for is sent through its
 * PendingIntent as a broadcast that {@link GeofenceData#getDataFromIntent} reads.
 */
public class GeofenceService {
    /** A registered fence with the side of it that the device was last found on. */
    private static final class Watched {
        final Geofence fence;
        final int initConversions;
        final long expiresAt;
        Boolean inside;

        Watched(Geofence fence, int initConversions, long now) {
            this.fence = fence;
            this.initConversions = initConversions;
            expiresAt = fence.validContinueTime < 0 ? Long.MAX_VALUE : now + fence.validContinueTime;
        }
    }

    private static final Map<PendingIntent, List<Watched>> FENCES = new HashMap<>();
    private static LocationListener listener;
    private static Context appContext;
    private static LocationManager manager;

    GeofenceService(Context context) {
        synchronized (FENCES) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            if (appContext != app) {
                // Another process (each Robolectric test is one): the old one's fences and feed are gone.
                FENCES.clear();
                listener = null;
                appContext = app;
                manager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            }
        }
    }

    public Task<Void> createGeofenceList(GeofenceRequest request, PendingIntent pendingIntent) {
        Location last;
        synchronized (FENCES) {
            try {
                if (listener == null) {
                    LocationListener l = GeofenceService::onLocation;
                    LocationFeed.register(manager, 0, 0, l, Looper.getMainLooper());
                    listener = l;
                }
                last = LocationFeed.lastKnown(manager);
            } catch (SecurityException e) {
                return Tasks.fromException(e);
            }
            List<Watched> list = FENCES.get(pendingIntent);
            if (list == null) {
                list = new ArrayList<>();
                FENCES.put(pendingIntent, list);
            }
            long now = SystemClock.elapsedRealtime();
            for (Geofence fence : request.geofences) {
                // A fence added again under the same id replaces the old one.
                for (Iterator<Watched> it = list.iterator(); it.hasNext(); ) {
                    if (it.next().fence.uniqueId.equals(fence.uniqueId)) {
                        it.remove();
                    }
                }
                list.add(new Watched(fence, request.initConversions, now));
            }
        }
        // The known position gives the new fences their first state at once.
        if (last != null) {
            onLocation(last);
        }
        return Tasks.fromResult(null);
    }

    public Task<Void> deleteGeofenceList(PendingIntent pendingIntent) {
        synchronized (FENCES) {
            FENCES.remove(pendingIntent);
            stopIfIdle();
        }
        return Tasks.fromResult(null);
    }

    private static void stopIfIdle() {
        if (FENCES.isEmpty() && listener != null) {
            manager.removeUpdates(listener);
            listener = null;
        }
    }

    private static void onLocation(Location location) {
        Map<PendingIntent, List<String>> entered = new HashMap<>();
        Map<PendingIntent, List<String>> exited = new HashMap<>();
        synchronized (FENCES) {
            long now = SystemClock.elapsedRealtime();
            for (Iterator<Map.Entry<PendingIntent, List<Watched>>> it = FENCES.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<PendingIntent, List<Watched>> entry = it.next();
                for (Iterator<Watched> fences = entry.getValue().iterator(); fences.hasNext(); ) {
                    Watched w = fences.next();
                    if (now >= w.expiresAt) {
                        fences.remove();
                        continue;
                    }
                    float[] distance = new float[1];
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                            w.fence.latitude, w.fence.longitude, distance);
                    boolean inside = distance[0] <= w.fence.radius;
                    // The first state found is reported only as the request's init conversions
                    // say; after that, each crossing as the fence's own conversions say.
                    int wanted = w.inside == null ? w.initConversions : w.fence.conversions;
                    boolean changed = w.inside == null || w.inside != inside;
                    w.inside = inside;
                    if (!changed) {
                        continue;
                    }
                    int conversion = inside ? Geofence.ENTER_GEOFENCE_CONVERSION : Geofence.EXIT_GEOFENCE_CONVERSION;
                    if ((wanted & conversion) != 0) {
                        Map<PendingIntent, List<String>> target = inside ? entered : exited;
                        List<String> ids = target.get(entry.getKey());
                        if (ids == null) {
                            ids = new ArrayList<>();
                            target.put(entry.getKey(), ids);
                        }
                        ids.add(w.fence.uniqueId);
                    }
                }
                if (entry.getValue().isEmpty()) {
                    it.remove();
                }
            }
            stopIfIdle();
        }
        send(entered, Geofence.ENTER_GEOFENCE_CONVERSION);
        send(exited, Geofence.EXIT_GEOFENCE_CONVERSION);
    }

    private static void send(Map<PendingIntent, List<String>> byIntent, int conversion) {
        for (Map.Entry<PendingIntent, List<String>> entry : byIntent.entrySet()) {
            Intent fillIn = new Intent();
            fillIn.putExtra(GeofenceData.EXTRA_CONVERSION, conversion);
            fillIn.putStringArrayListExtra(GeofenceData.EXTRA_IDS, new ArrayList<>(entry.getValue()));
            try {
                entry.getKey().send(appContext, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                // Its owner cancelled it: its fences go with it.
                synchronized (FENCES) {
                    FENCES.remove(entry.getKey());
                    stopIfIdle();
                }
            }
        }
    }
}
