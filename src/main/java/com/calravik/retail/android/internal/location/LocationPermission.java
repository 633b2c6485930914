package com.calravik.retail.android.internal.location;

/**
 * Pairs background mode with accuracy. This is the value passed to LocationAccuracyProvider
 * listeners.
 */
public class LocationPermission {
    public final BackgroundLocationMode mode; // mode is general meaning if background/foreground permission granted or not
    public final LocationAccuracy accuracy; // accuracy is how we can track user - using precise location or approximate

    public LocationPermission(BackgroundLocationMode mode, LocationAccuracy accuracy) {
        this.mode = mode;
        this.accuracy = accuracy;
    }
}
