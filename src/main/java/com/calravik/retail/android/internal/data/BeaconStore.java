package com.calravik.retail.android.internal.data;

/**
 * The beacon and region state store (the database's BeaconStorage) as the matchers hold it.
 */
public interface BeaconStore {
}
