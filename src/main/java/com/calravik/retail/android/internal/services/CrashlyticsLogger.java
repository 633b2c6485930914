/*
 * Sends warnings and errors that carry a throwable to Crashlytics. The Crashlytics class is found
 * by reflection, so this works whether or not that library is on the classpath. Both error and
 * warn pass through logWithLimit, which caps reports per instance before logToCrashlytics makes
 * two static reflective calls. Debug output is dropped.
 */
package com.calravik.retail.android.internal.services;

import android.util.Log;

import com.calravik.retail.android.internal.contract.LogListener;
import com.calravik.retail.android.internal.util.Option;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Enabling crashlytics via LogListener instances logging
 */
public class CrashlyticsLogger implements LogListener {
    /**
     * Count of reports this instance has sent. Once it reaches 5, logWithLimit sends nothing more,
     * and nothing here resets it.
     */
    public int failureCount = 0;

    @Override
    public void error(String source, String message, Option<Throwable> throwable) {
        logWithLimit(message, throwable);
    }

    @Override
    public void warn(String source, String message, Option<Throwable> throwable) {
        logWithLimit(message, throwable);
    }

    @Override
    public void debug(String source, String message, Option<Throwable> throwable) {
        // Ignore
    }

    /**
     * Only the four reflection failures are swallowed here. Any other exception or error goes up
     * to logWithLimit, which catches it.
     */
    public final void logToCrashlytics(String message, Throwable throwable) {
        try {
            // logs and logException are static methods, so there's no instance of the Crashlytics object
            Class<?> crashlyticsClass = Class.forName("com.crashlytics.android.Crashlytics");

            Method logMethod = crashlyticsClass.getMethod("log", String.class);
            logMethod.invoke(null, "Plot error: " + message);

            Method logExceptionMethod = crashlyticsClass.getMethod("logException", Throwable.class);
            logExceptionMethod.invoke(null, throwable);
        } catch(ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            // ignored => no crashlytics available
        }
    }

    public final void logWithLimit(String message, Option<Throwable> error) {
        // Guard against large stream of error messages
        try {
            // A message without a throwable is skipped and does not count toward the limit. For
            // example, after five reports the sixth error returns here even if it carries a
            // throwable.
            if (error.isEmpty() || failureCount >= 5) {
                return;
            }

            failureCount += 1;
            logToCrashlytics(message, error.get());
        } catch (Throwable t) {
            // Catching Throwable keeps a reporting failure from escaping into the caller's logging
            // path.
            Log.w("PLOT", "Failed to send message to Crashlytics", t);
        }
    }
}
