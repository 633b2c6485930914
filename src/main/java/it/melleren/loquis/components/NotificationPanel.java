/*
 * Posts an ongoing notification with a custom layout whose two buttons open NotificationReturnSlot
 * with the "DO" extra "volume" or "stop". All of it is built in the constructor and only on API 26
 * and later, where a notification channel is created first. notificationCancel removes it again by
 * the fixed id.
 */
package it.melleren.loquis.components;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import it.melleren.loquis.NotificationReturnSlot;
import it.melleren.loquis.R;
import it.melleren.loquis.model.NotificationHelper;

public class NotificationPanel {

    private final Context parent;
    private Notification.Builder nBuilder;
    private RemoteViews remoteView;
    private NotificationManager nManager;
    /**
     * The same id is used to post and cancel, so only one panel notification shows at a time.
     */
    int notificationId = 1;

    public NotificationPanel(Context parent) {
        this.parent = parent;
        // Notification channels exist from API 26 on; the channel id must match the builder's
        // "it.melleren.loquis".
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel id passed here must match the one given to NotificationChannel below.
            nBuilder = new Notification.Builder(parent, "it.melleren.loquis")
                    .setContentTitle(NotificationHelper.CHANNEL_NAME)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setOngoing(true);
            remoteView = new RemoteViews(parent.getPackageName(), R.layout.notification_view);
            setListeners(remoteView);
            nBuilder.setCustomContentView(remoteView);
            nManager = (NotificationManager)parent.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("it.melleren.loquis", NotificationHelper.CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            nManager.createNotificationChannel(notificationChannel);
            // The channel is created before notify so the notification has a channel to go to.
            nManager.notify(notificationId, nBuilder.build());
        }
    }

    public void setListeners(RemoteViews view) {
        Intent i = new Intent(parent, NotificationReturnSlot.class);
        i.putExtra("DO", "volume");
        // Request codes 0 and 1 keep the two PendingIntents apart, because intents that differ
        // only in extras count as equal.
        PendingIntent btn1 = PendingIntent.getActivity(parent, 0, i, 0);
        view.setOnClickPendingIntent(R.id.btn1, btn1);
        Intent i2 = new Intent(parent, NotificationReturnSlot.class);
        i2.putExtra("DO", "stop");
        PendingIntent btn2 = PendingIntent.getActivity(parent, 1, i2, 0);
        view.setOnClickPendingIntent(R.id.btn2, btn2);
    }

    public void notificationCancel() {
        nManager.cancel(notificationId);
    }

}
