package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the Places SDK's Place: a picked place, with the viewport that frames it (null when
 * it has none).
 */
public final class Place {
    private final LatLngBounds viewport;

    public Place(LatLngBounds viewport) {
        this.viewport = viewport;
    }

    public LatLngBounds getViewport() {
        return viewport;
    }
}
