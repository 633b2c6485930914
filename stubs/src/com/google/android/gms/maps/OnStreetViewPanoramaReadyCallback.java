package com.google.android.gms.maps;

/**
 * Stand-in for play-services-maps' OnStreetViewPanoramaReadyCallback: called on the main thread
 * once the Street View stand-in is ready.
 */
public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
