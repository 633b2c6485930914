package com.calravik.retail.android.internal.contract;

import com.calravik.retail.android.internal.util.Option;

/**
 * One destination of the SDK's log lines (logcat, crash reporting, the database).
 */
public interface LogListener {
    void warn(String tag, String message, Option<Throwable> throwable);

    void error(String tag, String message, Option<Throwable> throwable);

    void debug(String tag, String message, Option<Throwable> throwable);
}
