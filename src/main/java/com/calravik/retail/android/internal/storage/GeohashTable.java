package com.calravik.retail.android.internal.storage;

/**
 * The geohash table: each geohash area held on the device with the version the server sent.
 */
public final class GeohashTable {
    public static final int TABLE_VERSION = 24;

    private GeohashTable() {
    }
}
