package com.google.android.gms.maps;

/**
 * Stand-in for play-services-maps' OnMapReadyCallback: called on the main thread once the map
 * stand-in is ready.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
