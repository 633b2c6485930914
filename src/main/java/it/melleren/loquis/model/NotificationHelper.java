/*
 * Shows a notification that opens MainActivity when tapped, and builds notification channels on
 * Android 8.0 and later. createNotification builds the notification, registers a high-importance
 * channel under CHANNEL_ID when the platform has channels, and posts it under id 0, so each call
 * replaces the previous notification. The static createNotificationChannel only builds a quieter
 * channel object with the same id and does not register it.
 */
package it.melleren.loquis.model;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import it.melleren.loquis.MainActivity;
import it.melleren.loquis.R;

public class NotificationHelper {

        public static final String CHANNEL_ID = "it.melleren.loquis";
        public static final CharSequence CHANNEL_NAME = "Loquis";

        private final Context mContext;

        private NotificationManager mNotificationManager;
        private NotificationCompat.Builder mBuilder;

        public NotificationHelper(Context context) {
            mContext = context;
        }

        public void createNotification(String title, String message) {
            // Explicit intent that opens the main activity
            Intent resultIntent = new Intent(mContext, MainActivity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse and update one
            // PendingIntent.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.ic_launcher);

            // The small icon set here is replaced by the mipmap icon set just below, since the
            // later call wins.
            mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(bitmap)

            ;
            // Set small icon
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(false)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setContentIntent(resultPendingIntent);

            mNotificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                mBuilder.setChannelId(CHANNEL_ID);
                // Once a channel with this id exists, Android keeps its importance, lights and
                // vibration, so these settings apply only if this call creates the channel first.
                mNotificationManager.createNotificationChannel(notificationChannel);
            }

            // The fixed id 0 means a new notification overwrites the one already shown.
            mNotificationManager.notify(0, mBuilder.build());
        }
        /**
         * Returns null below Android 8.0. On newer versions the channel has default importance, no
         * sound and no badge, and it takes effect only if the caller registers it before a channel
         * with this id exists.
         */
        @TargetApi(26)
        public static NotificationChannel createNotificationChannel() {

            NotificationChannel channel=null;

            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {

                // Create the NotificationChannel
                channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                // Configure the notification channel.
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);

                channel.setSound(null, null);
                channel.setShowBadge(false);

            }

            return channel;

        }

}
