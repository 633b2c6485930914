package com.calravik.retail.android.internal.common;

import android.location.Location;

import java.util.List;

/**
 * Checks a batch of location fixes before it is used. The batch itself must be there; an entry may
 * be null (FallbackLocationDao passes a provider without a last fix as null, and LocationSelector
 * skips nulls).
 */
public final class ListValidator {
    private ListValidator() {
    }

    public static void validate(List<Location> locations) {
        if (locations == null) {
            throw new NullPointerException("locations");
        }
    }
}
