package com.calravik.retail.android.internal.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.navigation.ActivityLauncher;

/**
 * Opens a tapped notification when the app has no receiver for it: a notification whose data is
 * a URI opens that URI, any other opens the app, with the notification as extra "notification".
 */
public final class NotificationOpener {
    private NotificationOpener() {
    }

    public static void open(Context context, FilterableNotification notification, SettingsStore settings) {
        Intent intent = null;
        String data = notification.getData();
        if (data != null && Uri.parse(data).getScheme() != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                intent = null;
            }
        }
        if (intent == null) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        if (intent == null) {
            SdkLog.warn(context, "NotificationOpener", "No activity to open notification %s", notification.getId());
            return;
        }
        intent.putExtra("notification", notification);
        new ActivityLauncher(context, settings).launch(intent);
    }
}
