package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

/**
 * Stand-in for play-services-maps' StreetViewPanorama. There is no Street View imagery here: a
 * panorama is taken to stand at every position asked for, and its camera looks level and north
 * until it is moved. Position changes are reported from the main looper, as the real one loads
 * them.
 */
public class StreetViewPanorama {
    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    public interface OnStreetViewPanoramaCameraChangeListener {
        void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera camera);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0f, 0f, 0f);
    private StreetViewPanoramaLocation location;
    private OnStreetViewPanoramaChangeListener changeListener;
    private OnStreetViewPanoramaCameraChangeListener cameraChangeListener;

    StreetViewPanorama() {
    }

    public void setPosition(LatLng position) {
        location = new StreetViewPanoramaLocation(position);
        final StreetViewPanoramaLocation loaded = location;
        mainHandler.post(() -> {
            if (changeListener != null) {
                changeListener.onStreetViewPanoramaChange(loaded);
            }
        });
    }

    public StreetViewPanoramaCamera getPanoramaCamera() {
        return camera;
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        changeListener = listener;
    }

    public void setOnStreetViewPanoramaCameraChangeListener(OnStreetViewPanoramaCameraChangeListener listener) {
        cameraChangeListener = listener;
    }
}
