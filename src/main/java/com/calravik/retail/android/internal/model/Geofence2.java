package com.calravik.retail.android.internal.model;

/**
 * A geohash area held on the device with the version the server sent it in; a data update tells
 * the server which ones it may drop.
 */
public final class Geofence2 {
    public final String value;
    public final int version;

    public Geofence2(String value, int version) {
        this.value = value;
        this.version = version;
    }
}
