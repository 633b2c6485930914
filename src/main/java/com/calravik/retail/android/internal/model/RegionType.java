package com.calravik.retail.android.internal.model;

/**
 * The kinds of region the SDK matches. The key is stored in the database and settings, the value
 * is sent as the trigger name and the code is stored as an integer.
 */
public enum RegionType {
    GEOFENCE("geofence", 0),
    BEACON("beacon", 1),
    EXTERNAL("external", 2);

    public final String key;
    public final String value;
    public final int code;

    RegionType(String key, int code) {
        this.key = key;
        this.value = key;
        this.code = code;
    }
}
