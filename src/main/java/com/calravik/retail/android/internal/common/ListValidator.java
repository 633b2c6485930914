package com.calravik.retail.android.internal.common;

import android.location.Location;

import java.util.List;

/**
 * Checks a batch of location fixes before it is used.
 */
public final class ListValidator {
    private ListValidator() {
    }

    public static void validate(List<Location> locations) {
        if (locations == null) {
            throw new NullPointerException("locations");
        }
        for (Location location : locations) {
            if (location == null) {
                throw new IllegalArgumentException("null location in list");
            }
        }
    }
}
