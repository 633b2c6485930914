/*
 * An immutable latitude and longitude pair in degrees.
 */
package com.calravik.retail.android.internal.model;

/**
 * A point on the earth in degrees.
 */
public class GeoLocation {
    public final double latitude;
    public final double longitude;

    public GeoLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        // Joins both values with a comma; for example, 52.5 and 13.4 give 52.5,13.4.
        return latitude + "," + longitude;
    }
}
