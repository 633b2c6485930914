/*
 * Declares how the SDK's sticky notifications are built and where the app's name, which may be
 * absent, comes from.
 */
package com.calravik.retail.android.internal.platform;

import android.app.Notification;
import android.app.PendingIntent;

import com.calravik.retail.android.internal.util.Option;

/**
 * Builds the SDK's sticky notifications (StickyNotificationBuilder).
 */
public interface NotificationFactoryHolder {
    /**
     * Title, tap intent and resource id are optional; the content text must be given.
     */
    Notification buildStickyNotification(Option<String> title, Option<PendingIntent> contentIntent, String contentText,
                                         Option<Integer> resourceId);

    Option<String> getAppName();
}
