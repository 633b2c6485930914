package com.google.android.gms.maps.model;

/**
 * Stand-in for play-services-maps' StreetViewPanoramaCamera: the zoom, tilt and bearing of a
 * panorama's camera.
 */
public class StreetViewPanoramaCamera {
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public StreetViewPanoramaCamera(float zoom, float tilt, float bearing) {
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public StreetViewPanoramaOrientation getOrientation() {
        return new StreetViewPanoramaOrientation(tilt, bearing);
    }
}
