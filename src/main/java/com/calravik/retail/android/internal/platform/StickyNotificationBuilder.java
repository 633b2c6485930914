/*
 * Builds the persistent, low-priority notification shown for background work, creating its
 * notification channel once on Android 8 and later. The icon comes from the given resource id,
 * else the app icon, else a system star. The built notification is flagged ongoing and not
 * clearable. getAppName reads the app's label resource and falls back to a fixed name.
 */
package com.calravik.retail.android.internal.platform;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

public final class StickyNotificationBuilder implements NotificationFactoryHolder {
    public final Context context;
    public final ContextHolder contextHolder;
    /**
     * Set once the channel is created so later builds skip creating it again; each new instance
     * starts at false.
     */
    public boolean channelCreated;
    public final NotificationManager notificationManager;


    public StickyNotificationBuilder(Context context, ContextHolder contextHolder, NotificationManager notificationManager) {
        this.channelCreated = false;
        this.context = context;
        this.contextHolder = contextHolder;
        this.notificationManager = notificationManager;
    }


    public final Notification buildStickyNotification(Option<String> title, Option<PendingIntent> contentIntent, String contentText, Option<Integer> resourceId) {

        // Notification channels exist only from API 26, so older devices skip this block. The flag
        // just avoids repeating the work.
        if (!channelCreated && Build.VERSION.SDK_INT >= 26) {
            channelCreated = true;
            NotificationManager manager = notificationManager;
            // Importance 2 is IMPORTANCE_LOW, so the channel makes no sound.
            NotificationChannel channel = new NotificationChannel("Plot-sticky-channel", "Background updates", 2);

            channel.setShowBadge(false);
            // -1 is VISIBILITY_SECRET, which hides this channel's notifications on the lock
            // screen.
            channel.setLockscreenVisibility(-1);
            channel.enableLights(false);

            manager.createNotificationChannel(channel);
        }


        int icon = 0;

        // getOrElse(0) treats None and Some(0) alike as no icon: with None and an app icon set,
        // the app icon is used.
        if (resourceId.getOrElse(0) != 0) {
            icon = resourceId.get();
        } else if (context.getApplicationInfo().icon != 0) {
            icon = context.getApplicationInfo().icon;

        } else {
            icon = android.R.drawable.star_on;
        }

        // The builder names the same channel id; NotificationCompat ignores it below API 26.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Plot-sticky-channel")
                .setSmallIcon(icon)
                .setAutoCancel(false)
                .setGroup("plot-sticky")
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setLocalOnly(true)
                .setShowWhen(false);

        if (contentIntent.isDefined()) {
            builder.setContentIntent(contentIntent.get());
        }

        if (title.isDefined()) {
            builder.setContentTitle(title.get());
        }

        final Notification result = builder.build();
        // The flags are OR-ed in after build so the builder's own flags are kept. The notification
        // stays ongoing and survives clear-all.
        result.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        return result;
    }

    public final Option<String> getAppName() {
        String appName;
        try {
            // labelRes is 0 when the label is a plain string; getString then throws and the fixed
            // name is used.
            appName = context.getString(context.getApplicationInfo().labelRes);
        } catch (Exception e) {
            SdkLog.logMessage(context, None.getInstance(), "STICKY_NOTIFICATION", "App name resource not found, setting Plot default");
            appName = "Plot Projects";
        }
        // Always returns Some, even on fallback.
        return new Some<>(appName);
    }

}
