/*
 * Forwards log calls to Android logcat at warn, error and debug level. It prefixes every tag with
 * "Plot/" and passes the throwable only when one is present.
 */
package com.calravik.retail.android.internal.platform;

import com.calravik.retail.android.internal.contract.LogListener;
import com.calravik.retail.android.internal.util.Option;

public final class LogcatLogger implements LogListener {

    @Override
    public void warn(String tag, String message, Option<Throwable> throwable) {
        // An empty Option becomes null, which logcat takes as no throwable.
        android.util.Log.w("Plot/" + tag, message, throwable.getOrElse(null));
    }

    @Override
    public void error(String tag, String message, Option<Throwable> throwable) {
        android.util.Log.e("Plot/" + tag, message, throwable.getOrElse(null));
    }

    @Override
    public void debug(String tag, String message, Option<Throwable> throwable) {
        android.util.Log.d("Plot/" + tag, message, throwable.getOrElse(null));
    }
}
