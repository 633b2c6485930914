package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

/**
 * The debug status of one region in the latest match run: its distance and why it did or did not
 * give a notification.
 */
public final class NotificationStatus {
    public final String id;
    public final Option<String> regionId;
    public final String campaignId;
    public final RegionType regionType;
    public final double latitude;
    public final double longitude;
    public final double distance;
    public final String reason;
    /** Time of day the region last sent a notification, filled in for the report. */
    public String lastNotificationTime = "";

    public NotificationStatus(GeofenceEvent event, double distance, String reason) {
        this.id = event.getId();
        this.regionId = event.regionId.isEmpty() ? None.<String>getInstance() : new Some<>(event.regionId);
        this.campaignId = event.campaignId;
        this.regionType = event.getRegionType();
        this.latitude = event.center.isDefined() ? event.center.get().latitude : Double.NaN;
        this.longitude = event.center.isDefined() ? event.center.get().longitude : Double.NaN;
        this.distance = distance;
        this.reason = reason;
    }
}
