package com.google.android.gms.location;

/**
 * Stand-in for play-services-location's LocationAvailability: whether the platform
 * LocationManager has a location provider switched on.
 */
public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
