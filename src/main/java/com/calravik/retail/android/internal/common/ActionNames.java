package com.calravik.retail.android.internal.common;

import android.content.Context;
import android.content.Intent;

/**
 * Names the SDK's app-facing actions and authorities after the app's package, e.g.
 * "com.example.app.plot.OpenNotification", so that each app receives only its own.
 */
public final class ActionNames {
    private ActionNames() {
    }

    public static String getAction(Context context, String name) {
        return context.getPackageName() + "." + name;
    }

    public static String actionName(Context context, String name) {
        return getAction(context, name);
    }

    public static String getFullName(Context context, String name) {
        return getAction(context, name);
    }

    public static String qualify(Context context, String name) {
        return getAction(context, name);
    }

    public static String getAuthority(Context context, String name) {
        return getAction(context, name);
    }

    /** How many of the app's receivers handle a notification being opened. */
    public static int countOpenNotificationReceivers(Context context) {
        Intent intent = new Intent(getAction(context, "plot.OpenNotification"));
        intent.setPackage(context.getPackageName());
        return context.getPackageManager().queryBroadcastReceivers(intent, 0).size();
    }

    public static int receiverCount(Context context) {
        return countOpenNotificationReceivers(context);
    }
}
