package com.huawei.hms.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;

/**
 * Part of the HMS location stand-in: hands requests on to Android's {@link LocationManager},
 * which a run feeds. The fused provider merges every source, so this listens to every enabled
 * provider but the passive one.
 */
final class LocationFeed {
    private LocationFeed() {
    }

    static List<String> providers(LocationManager manager) {
        List<String> providers = manager.getProviders(true);
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    /** Throws SecurityException without location permission. */
    static void register(LocationManager manager, long minTimeMs, float minDistanceM,
                         LocationListener listener, Looper looper) {
        for (String provider : providers(manager)) {
            manager.requestLocationUpdates(provider, minTimeMs, minDistanceM, listener, looper);
        }
    }

    /** The newest last known fix of any provider, or null when there is none. */
    static Location lastKnown(LocationManager manager) {
        Location best = null;
        for (String provider : providers(manager)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
