package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for play-services-location's LocationResult: a batch of locations, handed to a
 * LocationCallback or carried in the intent that a PendingIntent request receives.
 */
public final class LocationResult {
    /** Intent extra holding the batch (an ArrayList of Location) for PendingIntent requests. */
    static final String EXTRA_LOCATIONS = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = Collections.unmodifiableList(new ArrayList<>(locations));
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations);
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_LOCATIONS);
    }

    /** Returns the batch carried by the intent, or null when it carries none. */
    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        ArrayList<Location> list = intent.getParcelableArrayListExtra(EXTRA_LOCATIONS);
        return new LocationResult(list != null ? list : new ArrayList<Location>());
    }

    public List<Location> getLocations() {
        return locations;
    }

    /** The newest location of the batch, or null for an empty batch. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
