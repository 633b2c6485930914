package com.calravik.retail.android.internal.helpers;

import com.calravik.retail.android.FilterableNotification;

/**
 * Copies a notification before it goes into a PendingIntent.
 */
public interface NotificationCopier {
    FilterableNotification copy(FilterableNotification notification);
}
