package com.google.android.gms.location;

/**
 * Stand-in for play-services-location's LocationCallback: receives the locations that the fused
 * client stand-in passes on from the platform LocationManager.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
