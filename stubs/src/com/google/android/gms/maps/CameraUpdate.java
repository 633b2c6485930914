package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for play-services-maps' CameraUpdate: a camera move, worked out against the camera and
 * size of the map it is applied to.
 */
public final class CameraUpdate {
    /** Computes the new camera from the current one and the map's size in pixels. */
    interface Move {
        CameraPosition apply(CameraPosition current, int width, int height, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
