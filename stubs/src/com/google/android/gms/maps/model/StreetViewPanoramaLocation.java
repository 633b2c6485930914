package com.google.android.gms.maps.model;

/**
 * Stand-in for play-services-maps' StreetViewPanoramaLocation: where a panorama stands.
 */
public class StreetViewPanoramaLocation {
    public final LatLng position;

    public StreetViewPanoramaLocation(LatLng position) {
        this.position = position;
    }
}
