package com.google.android.libraries.places.widget;

import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.Place;

/**
 * Stand-in for the Places SDK's Autocomplete widget, a search service that is not rebuilt (the app
 * never opens it). It reads the place back from a result intent whose extra {@link #EXTRA_VIEWPORT}
 * holds the viewport as {south, west, north, east} degrees.
 */
public final class Autocomplete {
    public static final String EXTRA_VIEWPORT = "com.google.android.libraries.places.VIEWPORT";

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent intent) {
        double[] box = intent.getDoubleArrayExtra(EXTRA_VIEWPORT);
        if (box == null || box.length != 4) {
            return new Place(null);
        }
        return new Place(new LatLngBounds(new LatLng(box[0], box[1]), new LatLng(box[2], box[3])));
    }
}
