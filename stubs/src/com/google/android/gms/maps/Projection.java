package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for play-services-maps' Projection: turns points on the earth into pixels of the map
 * and back, for one camera position, on the Web Mercator projection with 256 dp tiles. Tilt and
 * bearing are not drawn by the stand-in, so they are left out.
 */
public final class Projection {
    private static final double MAX_SIN_LATITUDE = Math.sin(Math.toRadians(85.05112878));

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double worldSize;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.worldSize = worldSize(camera.zoom, density);
    }

    public VisibleRegion getVisibleRegion() {
        double[] center = toWorld(camera.target, worldSize);
        double north = fromWorld(center[0], Math.max(0, center[1] - height / 2.0), worldSize).latitude;
        double south = fromWorld(center[0], Math.min(worldSize, center[1] + height / 2.0), worldSize).latitude;
        double west;
        double east;
        if (width >= worldSize) {
            west = -180.0;
            east = 179.999999;
        } else {
            west = fromWorld(center[0] - width / 2.0, center[1], worldSize).longitude;
            east = fromWorld(center[0] + width / 2.0, center[1], worldSize).longitude;
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    public Point toScreenLocation(LatLng location) {
        double[] center = toWorld(camera.target, worldSize);
        double[] point = toWorld(location, worldSize);
        double dx = point[0] - center[0];
        // Take the nearer copy of the world, so points across the 180th meridian stay close.
        if (dx > worldSize / 2) {
            dx -= worldSize;
        } else if (dx < -worldSize / 2) {
            dx += worldSize;
        }
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + point[1] - center[1]));
    }

    public LatLng fromScreenLocation(Point point) {
        double[] center = toWorld(camera.target, worldSize);
        double y = Math.max(0, Math.min(worldSize, center[1] + point.y - height / 2.0));
        return fromWorld(center[0] + point.x - width / 2.0, y, worldSize);
    }

    /** Width of the whole world in pixels at a zoom. */
    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    /** World pixel coordinates {x, y} of a point, y growing southwards. */
    static double[] toWorld(LatLng latLng, double worldSize) {
        double sinLatitude = Math.max(-MAX_SIN_LATITUDE, Math.min(MAX_SIN_LATITUDE, Math.sin(Math.toRadians(latLng.latitude))));
        double x = (latLng.longitude + 180.0) / 360.0 * worldSize;
        double y = (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * worldSize;
        return new double[] {x, y};
    }

    static LatLng fromWorld(double x, double y, double worldSize) {
        double n = Math.PI - 2 * Math.PI * y / worldSize;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), x / worldSize * 360.0 - 180.0);
    }
}
