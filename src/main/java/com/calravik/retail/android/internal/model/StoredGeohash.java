package com.calravik.retail.android.internal.model;

/**
 * A geohash area held on the device with the version the server sent it in; a data update tells
 * the server which ones it may drop.
 */
public final class StoredGeohash {
    public final String value;
    public final int version;

    public StoredGeohash(String value, int version) {
        this.value = value;
        this.version = version;
    }
}
