package com.calravik.retail.android.internal.support;

import android.content.Context;

import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.util.Option;

/**
 * The service registry shared by the SDK's parts: it hands out the callbacks that keep the device
 * awake while the work for one intent runs. The static methods are the log calls made through it.
 */
public interface Logger {
    IntentCallback createCallback(String name);

    static void log(Context context, Option<Trigger> trigger, String tag, String format, Object... args) {
        SdkLog.debug(context, trigger, tag, format, args);
    }

    static void logError(Context context, String tag, String format, Object... args) {
        SdkLog.error(context, tag, format, args);
    }
}
