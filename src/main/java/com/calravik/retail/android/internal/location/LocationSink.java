package com.calravik.retail.android.internal.location;

/**
 * The geofence engine as the location triggers hold it; they hand it significant location
 * changes.
 */
public interface LocationSink {
}
