/*
 * Holds one stored page: its timestamp, its data, the region type and notification it belongs to,
 * and that match's payload. The fields are set once, and the map is kept as passed, not copied.
 */
package com.calravik.retail.android.internal.model;

import java.util.Date;
import java.util.Map;

/**
 * The contextual page stored for the region the device is in.
 */
public final class CachedPage {
    public final Date timestamp;
    public final String data;
    public final RegionType regionType;
    public final String notificationId;
    public final Map<String, String> matchPayload;

    public CachedPage(Date timestamp, String data, RegionType regionType, String notificationId, Map<String, String> matchPayload) {
        this.timestamp = timestamp;
        this.data = data;
        this.regionType = regionType;
        this.notificationId = notificationId;
        this.matchPayload = matchPayload;
    }
}
