/*
 * Adds a fix's accuracy to its latitude and longitude, and prints all three for logs.
 */
package com.calravik.retail.android.internal.model;

/**
 * A location fix with its accuracy in metres.
 */
public class LocationFix extends LocationUpdate {
    public final float accuracy;

    public LocationFix(double latitude, double longitude, float accuracy) {
        super(latitude, longitude);
        this.accuracy = accuracy;
    }

    @Override
    public String toString() {
        // Prints, for example, "52.1,4.3 (15.0 m)".
        return latitude + "," + longitude + " (" + accuracy + " m)";
    }
}
