package com.huawei.hms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for HMS Location Kit's {@code LocationResult}: the fixes of one delivery. A request
 * made with a PendingIntent gets them as a parcelable list extra, read back by
 * {@link #extractResult(Intent)}.
 */
public class LocationResult {
    static final String EXTRA_LOCATIONS = "com.huawei.hms.location.EXTRA_LOCATION_RESULT";

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations == null ? Collections.<Location>emptyList() : locations);
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_LOCATIONS);
    }

    /** The result carried by the intent, or null when it carries none. */
    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        ArrayList<Location> list = intent.getParcelableArrayListExtra(EXTRA_LOCATIONS);
        return create(list);
    }

    public List<Location> getLocations() {
        return locations;
    }
}
