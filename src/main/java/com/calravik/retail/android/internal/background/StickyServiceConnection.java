/*
 * Binds the sticky notification to the background service. Once the service connects, it stores
 * the binder and itself in the StickyConnection, which BackgroundController needs before it can
 * later unbind and stop the service. It then builds a notification whose tap sends the
 * close-background broadcast to this app's PlotBroadcastHandler, and promotes the bound service to
 * the foreground with it.
 */
package com.calravik.retail.android.internal.background;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.platform.StickyNotificationBuilder;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

public class StickyServiceConnection implements ServiceConnection {
    public final BackgroundController manager;
    public final BackgroundController.StickyConnection connection;
    public final String notificationTag;
    public final Option options;

    public StickyServiceConnection(BackgroundController manager,
                            BackgroundController.StickyConnection connection,
                            String notificationTag,
                            Option options) {
        this.manager = manager;
        this.connection = connection;
        this.notificationTag = notificationTag;
        this.options = options;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            // The cast succeeds only for a binder of this type returned by a service in the same
            // process. Any other binder throws and is logged by the catch below.
            BackgroundController.ServiceBinder binder = (BackgroundController.ServiceBinder) service;
            // These fields are stored before the notification work, so even if that work fails,
            // StickyConnection.onComplete can still unbind.
            connection.binder = binder;
            connection.connection = StickyServiceConnection.this;

            // Explicit intent that is only delivered to this app.
            Intent resumeAppIntent = new Intent("com.calravik.close-background", null, manager.context, PlotBroadcastHandler.class);
            // Setting the package as well as the component keeps the broadcast inside this app.
            resumeAppIntent.setPackage(manager.context.getPackageName());

            StickyNotificationBuilder builder = (StickyNotificationBuilder) manager.notificationFactory;
            // FLAG_IMMUTABLE is required when targeting Android 12 or above. FLAG_UPDATE_CURRENT
            // means that a later call with the same request code and intent reuses the existing
            // PendingIntent and updates its extras.
            PendingIntent intent = PendingIntent.getBroadcast(builder.contextHolder.context, 1009, resumeAppIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = builder.buildStickyNotification(None.getInstance(), new Some<>(intent), notificationTag, options);
            // A fixed notification id is used, so promoting the service again replaces the same
            // notification.
            binder.service.startForeground(10002, notification);
        } catch (Exception e) {
            // Exceptions are logged and not rethrown. In that case the service may stay bound
            // without being in the foreground.
            SdkLog.log(manager.context, "StickyNotification", "Failed to handle onServiceConnected for background process", e);
        }
    }

    /**
     * Nothing to do when the service disconnects.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
