/*
 * Keeps a location request's settings with the library's defaults.
 */
package com.google.android.gms.location;

/**
 * Stand-in for play-services-location's LocationRequest: keeps the values the callers set. The
 * fused client stand-in does not throttle by them: it passes on every location that the platform
 * LocationManager is fed.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_LOW_POWER = 104;

    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private long maxWaitTime;
    private float smallestDisplacement;
    private int priority = 102;

    public LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * This stub checks nothing, whereas the library throws IllegalArgumentException for a negative
     * interval, fastest interval or displacement.
     */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    /**
     * Any int is kept, whereas the library rejects a value that is not one of its priorities.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        maxWaitTime = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public long getMaxWaitTime() {
        return maxWaitTime;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }

    public int getPriority() {
        return priority;
    }
}
