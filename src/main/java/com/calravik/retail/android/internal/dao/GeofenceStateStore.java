package com.calravik.retail.android.internal.dao;

/**
 * The region state store as the geofence engine holds it.
 */
public interface GeofenceStateStore {
}
