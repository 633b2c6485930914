package com.calravik.retail.android.internal.core;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.util.Option;

/**
 * Sends an SDK intent to the app's receiver for it, when the app has exactly one; the callback
 * holds the work open while the broadcast is handed over.
 */
public final class IntentDispatcher {
    private IntentDispatcher() {
    }

    public static void dispatch(String tag, IntentCallback callback, Intent intent, Option<Class<?>> receiver, Context context) {
        if (receiver.isEmpty()) {
            SdkLog.log(context, tag, "No receiver for %s", intent.getAction());
            return;
        }
        if (callback != null) {
            callback.begin(tag + "_dispatch");
        }
        try {
            intent.setClass(context, receiver.get());
            context.sendBroadcast(intent);
        } finally {
            if (callback != null) {
                callback.end(tag + "_dispatch");
            }
        }
    }
}
