package com.calravik.retail.android.internal.dao;

/**
 * The location scan history as the geofence engine holds it.
 */
public interface LocationHistoryStore {
}
