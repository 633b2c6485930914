/*
 * Collects the SDK's logging behind static state that any thread may replace. The listener set,
 * the file writer and the debug switch are volatile, so later calls see a change. debug and its
 * aliases drop everything while the switch is off, while warn and error always reach listeners and
 * add a file line only when debugging. A message that fails to format falls back to its raw
 * pattern instead of throwing.
 */
package com.calravik.retail.android.internal.common;

import android.content.Context;

import com.calravik.retail.android.internal.contract.LogListener;
import com.calravik.retail.android.internal.contract.LogListeners;
import com.calravik.retail.android.internal.logging.EventCallback;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Collections;
import java.util.IllegalFormatException;

/**
 * The SDK's log. Each line goes to every log listener; debug lines are also written to the log
 * file and added to the trigger's context, but only while debug logging is on. Messages are
 * String.format patterns; a trailing Throwable argument is logged as the cause.
 */
public final class SdkLog {
    public static volatile boolean debugEnabled;
    /**
     * Starts empty, so lines logged before setLogListeners reach no listener.
     */
    public static volatile LogListeners logListeners = new LogListeners(Collections.<LogListener>emptyList());
    /**
     * Null until setFileLogger is called; every write is behind a null check.
     */
    public static volatile EventCallback fileLogger;

    private SdkLog() {
    }

    public static void setLogListeners(LogListeners listeners) {
        logListeners = listeners;
    }

    public static void setFileLogger(EventCallback logger) {
        fileLogger = logger;
    }

    public static void setDebug(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void debug(Context context, Option<Trigger> trigger, String tag, String format, Object... args) {
        if (!debugEnabled) {
            return;
        }
        // Formatting happens only after the debug check, so disabled debug lines cost nothing.
        String message = format(format, args);
        for (LogListener listener : logListeners.listeners) {
            // A trailing Throwable is passed both as a format argument and as the listener's
            // cause.
            listener.debug(tag, message, cause(args));
        }
        if (fileLogger != null) {
            fileLogger.write("D", tag, message);
        }
        // Both a null Option and None are skipped; otherwise the line is kept with the trigger,
        // e.g. "EventService: Event not stored: a=1".
        if (trigger != null && trigger.isDefined()) {
            trigger.get().contextData.append(tag + ": " + message);
        }
    }

    public static void log(Context context, Option<Trigger> trigger, String tag, String format, Object... args) {
        // log, logForTrigger, logMessage and info are all debug lines, dropped while debugging is
        // off.
        debug(context, trigger, tag, format, args);
    }

    public static void log(Context context, String tag, String format, Object... args) {
        debug(context, None.<Trigger>getInstance(), tag, format, args);
    }

    public static void logForTrigger(Context context, Option<Trigger> trigger, String tag, String format, Object... args) {
        debug(context, trigger, tag, format, args);
    }

    public static void logMessage(Context context, Option<Trigger> trigger, String tag, String format, Object... args) {
        debug(context, trigger, tag, format, args);
    }

    public static void info(Context context, Option<Trigger> trigger, String tag, String format, Object... args) {
        debug(context, trigger, tag, format, args);
    }

    public static void warn(Context context, Option<Trigger> trigger, String tag, String format, Object... args) {
        // Unlike debug, warnings reach listeners even with debugging off; only the file copy
        // depends on the switch, and the trigger is not used.
        String message = format(format, args);
        for (LogListener listener : logListeners.listeners) {
            listener.warn(tag, message, cause(args));
        }
        if (debugEnabled && fileLogger != null) {
            fileLogger.write("W", tag, message);
        }
    }

    public static void warn(Context context, String tag, String format, Object... args) {
        warn(context, None.<Trigger>getInstance(), tag, format, args);
    }

    public static void error(Context context, String tag, String format, Object... args) {
        String message = format(format, args);
        for (LogListener listener : logListeners.listeners) {
            listener.error(tag, message, cause(args));
        }
        if (debugEnabled && fileLogger != null) {
            fileLogger.write("E", tag, message);
        }
    }

    public static void logError(Context context, String tag, String format, Object... args) {
        error(context, tag, format, args);
    }

    public static void logException(Context context, String tag, String format, Object... args) {
        error(context, tag, format, args);
    }

    private static Option<Throwable> cause(Object[] args) {
        // Only the last argument is checked, so a Throwable earlier in the list is formatted but
        // not reported as the cause.
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return new Some<>((Throwable) args[args.length - 1]);
        }
        return None.getInstance();
    }

    private static String format(String format, Object[] args) {
        if (args == null || args.length == 0) {
            // With no arguments the pattern is returned as is, so a literal % in it is logged
            // unchanged.
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            // A pattern that does not fit its arguments, e.g. "%d" with a String, logs the raw
            // pattern rather than failing the caller.
            return format;
        }
    }
}
