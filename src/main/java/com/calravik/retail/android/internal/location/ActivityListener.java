package com.calravik.retail.android.internal.location;

/**
 * Told when the activity monitor sees a change of activity (the geofence engine).
 */
public interface ActivityListener {
}
