package com.calravik.retail.android.internal.model;

/**
 * A region examined in a match run together with why it did or did not match.
 */
public final class RegionEvent {
    public final GeofenceEvent geofence;
    public final StatusReason status;

    public RegionEvent(GeofenceEvent geofence, StatusReason status) {
        this.geofence = geofence;
        this.status = status;
    }
}
