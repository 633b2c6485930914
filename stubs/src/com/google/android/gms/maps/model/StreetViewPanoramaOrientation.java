package com.google.android.gms.maps.model;

/**
 * Stand-in for play-services-maps' StreetViewPanoramaOrientation: which way a panorama's camera
 * looks, in degrees.
 */
public class StreetViewPanoramaOrientation {
    public final float tilt;
    public final float bearing;

    public StreetViewPanoramaOrientation(float tilt, float bearing) {
        this.tilt = tilt;
        this.bearing = bearing;
    }
}
