package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for play-services-maps' CameraUpdateFactory: builds camera moves. Fitting a bounds
 * computes the zoom on the Web Mercator projection (256 dp tiles) that {@link Projection} uses.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate((current, width, height, density) -> position);
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((current, width, height, density) ->
                new CameraPosition(latLng, current.zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((current, width, height, density) ->
                new CameraPosition(latLng, zoom, current.tilt, current.bearing));
    }

    /** Fits the bounds into the map's own size, less the padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, width, height, density) -> fit(bounds, width, height, padding, density));
    }

    /** Fits the bounds into the given size, less the padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate((current, mapWidth, mapHeight, density) -> fit(bounds, width, height, padding, density));
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        double worldSize = Projection.worldSize(0f, density);
        double[] sw = Projection.toWorld(bounds.southwest, worldSize);
        double[] ne = Projection.toWorld(bounds.northeast, worldSize);
        double dx = ne[0] - sw[0];
        if (dx < 0) {
            // The bounds cross the 180th meridian.
            dx += worldSize;
        }
        double dy = sw[1] - ne[1];
        double availableWidth = Math.max(1, width - 2 * padding);
        double availableHeight = Math.max(1, height - 2 * padding);
        double zoom = Math.min(log2(availableWidth / dx), log2(availableHeight / dy));
        LatLng center = Projection.fromWorld(sw[0] + dx / 2, (sw[1] + ne[1]) / 2, worldSize);
        return new CameraPosition(center, (float) Math.min(zoom, GoogleMap.MAX_ZOOM), 0f, 0f);
    }

    private static double log2(double value) {
        // A zero span (a single point) fits at any zoom.
        return Double.isInfinite(value) || Double.isNaN(value) ? Double.POSITIVE_INFINITY : Math.log(value) / Math.log(2);
    }
}
