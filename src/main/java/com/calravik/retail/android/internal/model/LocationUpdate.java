package com.calravik.retail.android.internal.model;

/**
 * The location a data update was made for.
 */
public class LocationUpdate extends GeoLocation {
    public LocationUpdate(double latitude, double longitude) {
        super(latitude, longitude);
    }
}
