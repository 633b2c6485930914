/*
 * Answers two questions from the app's Context: whether it was built debuggable, and whether a
 * package name is its own.
 */
package com.calravik.retail.android.internal.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Facts about the app that hosts the SDK.
 */
public final class AppUtils {
    private AppUtils() {
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isPackage(Context context, String packageName) {
        // packageName must not be null, since equals is called on it.
        return packageName.equals(context.getPackageName());
    }
}
