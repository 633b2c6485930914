package com.calravik.retail.android.internal.common;

import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.util.Option;

import java.util.List;

/**
 * Distances on the earth in metres (haversine), and the speed conversion the location code uses.
 */
public final class Conversions {
    /** Mean earth radius in metres. */
    public static final double EARTH_RADIUS = 6371008.8;
    /** Metres per degree of latitude. */
    public static final double METERS_PER_DEGREE = Math.PI * EARTH_RADIUS / 180.0;

    private Conversions() {
    }

    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        return distance(lat1, lon1, lat2, lon2);
    }

    public static double distance(GeoLocation from, GeoLocation to) {
        return distance(from.latitude, from.longitude, to.latitude, to.longitude);
    }

    public static double distance(GeoLocation from, Option<? extends GeoLocation> to) {
        return distance(from, (GeoLocation) to.get());
    }

    public static double distanceBetween(GeoLocation from, Option<? extends GeoLocation> to) {
        return distance(from, to);
    }

    /** A speed in km/h to m/s, e.g. 50 km/h is about 13.9 m/s. */
    public static double convert(double kilometresPerHour) {
        return kilometresPerHour / 3.6;
    }

    /**
     * Distance from a point to a polygon: 0 inside it, else to its nearest edge. Edges are
     * measured on a local flat projection, which is close enough at geofence sizes.
     */
    public static double distanceTo(GeoLocation point, Option<? extends List<? extends GeoLocation>> polygon) {
        List<? extends GeoLocation> corners = polygon.get();
        if (corners.isEmpty()) {
            return Double.MAX_VALUE;
        }
        double cos = Math.cos(Math.toRadians(point.latitude));
        boolean inside = false;
        double best = Double.MAX_VALUE;
        for (int i = 0, j = corners.size() - 1; i < corners.size(); j = i++) {
            // Corner coordinates in metres relative to the point.
            double xi = (corners.get(i).longitude - point.longitude) * METERS_PER_DEGREE * cos;
            double yi = (corners.get(i).latitude - point.latitude) * METERS_PER_DEGREE;
            double xj = (corners.get(j).longitude - point.longitude) * METERS_PER_DEGREE * cos;
            double yj = (corners.get(j).latitude - point.latitude) * METERS_PER_DEGREE;
            if ((yi > 0) != (yj > 0) && 0 < (xj - xi) * (0 - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
            double dx = xj - xi;
            double dy = yj - yi;
            double lengthSquared = dx * dx + dy * dy;
            double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, -(xi * dx + yi * dy) / lengthSquared));
            best = Math.min(best, Math.hypot(xi + t * dx, yi + t * dy));
        }
        return inside ? 0 : best;
    }
}
