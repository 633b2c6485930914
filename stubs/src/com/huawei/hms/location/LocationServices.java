package com.huawei.hms.location;

import android.content.Context;

/**
 * Stand-in for HMS Location Kit's {@code LocationServices} (HMS is not served): hands out the
 * clients, which work on Android's own location manager.
 */
public class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }

    public static GeofenceService getGeofenceService(Context context) {
        return new GeofenceService(context);
    }
}
