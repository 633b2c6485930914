package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for play-services-location's LocationServices: hands out the fused location and geofencing
 * clients, which here pass on to the platform's {@link android.location.LocationManager}.
 */
public class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }
}
