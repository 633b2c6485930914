package com.calravik.retail.android.internal.storage;

import java.util.List;

/**
 * Records when notifications of segmentation groups were sent (the tracking ids).
 */
public interface NotificationTracker {
    void trackNotifications(List<String> trackingIds, long time);
}
