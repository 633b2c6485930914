/*
 * Builds the PendingIntent fired when a notification is tapped. It is a broadcast to
 * PlotBroadcastHandler carrying a copy of the notification and flags saying whether it opens a
 * landing page or an app link. The app's own PendingIntent is included when one is given.
 */
package com.calravik.retail.android.internal.platform;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.dao.NotificationDao;
import com.calravik.retail.android.internal.helpers.NotificationCopier;

import java.util.Random;

public class NotificationIntentFactory implements NotificationDao {

    public final Context context;
    public final NotificationManager notificationManager;
    public final ContextHolder contextHolder;
    public final Random random;
    public boolean enabled;
    public final NotificationCopier tracker;

    public NotificationIntentFactory(Context context, NotificationManager notificationManager, ContextHolder contextHolder, NotificationCopier tracker){
        this.random = new Random();
        this.enabled = false;
        this.context = context;
        this.notificationManager = notificationManager;
        this.contextHolder = contextHolder;
        this.tracker = tracker;
    }

    public final PendingIntent createClickIntent(FilterableNotification plotNotification, PendingIntent pendingIntent, boolean isLandingPage, boolean isAppLink) {

        Intent notificationIntent = new Intent("com.calravik.internal.clicked", null, context, PlotBroadcastHandler.class);
        // The notification is copied by the NotificationCopier, and the copy is what goes into the
        // extras.
        FilterableNotification parcelable =  tracker.copy(plotNotification);
        notificationIntent.putExtra("notification", parcelable);
        notificationIntent.putExtra("isLandingPage", isLandingPage);
        notificationIntent.putExtra("isAppLink", isAppLink);
        // Without a wrapped PendingIntent the broadcast is one-shot, so it can fire only once.
        // When one is wrapped, FLAG_ONE_SHOT is dropped and only FLAG_MUTABLE remains.
        int clickIntentFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE;
        if (pendingIntent != null) {
            notificationIntent.putExtra("pendingIntent", pendingIntent);
            clickIntentFlags = PendingIntent.FLAG_MUTABLE;
        }
        // A random non-negative request code keeps this PendingIntent from matching an earlier one
        // with the same action and component, whose extras would otherwise be reused.
        return PendingIntent.getBroadcast(contextHolder.context, random.nextInt(Integer.MAX_VALUE), notificationIntent, clickIntentFlags);
    }
}
