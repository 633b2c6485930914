package com.google.android.gms.maps.model;

/**
 * Stand-in for play-services-maps' VisibleRegion: the part of the earth the map's camera shows.
 */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
