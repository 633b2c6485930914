/*
 * Builds short log texts. describe picks a readable form for any value, format joins a map as
 * key=value pairs, and logDiscarded sends that form through SdkLog's debug channel.
 */
package com.calravik.retail.android.internal.common;

import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.util.None;

import java.util.Collection;
import java.util.Map;

/**
 * Turns exceptions, collections and maps into short texts for the log.
 */
public final class ExceptionMessages {
    private ExceptionMessages() {
    }

    public static String describe(Object value) {
        if (value == null) {
            return "unknown";
        }
        if (value instanceof Throwable) {
            Throwable throwable = (Throwable) value;
            // A Throwable without a message falls back to its simple class name, so a bare
            // NullPointerException logs as "NullPointerException".
            return throwable.getMessage() != null ? throwable.getMessage() : throwable.getClass().getSimpleName();
        }
        if (value instanceof Collection) {
            StringBuilder text = new StringBuilder();
            for (Object item : (Collection<?>) value) {
                // The separator is added only once the builder holds text, so items a and b give
                // "[a, b]" and an empty collection gives "[]".
                text.append(text.length() == 0 ? "" : ", ").append(item);
            }
            return "[" + text + "]";
        }
        return String.valueOf(value);
    }

    public static String format(Map<String, String> values) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // Entries follow the map's own iteration order, e.g. a=1 and b=2 give "a=1, b=2".
            text.append(text.length() == 0 ? "" : ", ").append(entry.getKey()).append('=').append(entry.getValue());
        }
        return text.toString();
    }

    /** Logs an event that the settings said not to store. */
    public static void logDiscarded(Map<String, String> extra) {
        // Goes through SdkLog.debug, so nothing is logged while debugging is off; a null map logs
        // as an empty text.
        SdkLog.debug(null, None.<Trigger>getInstance(), "EventService", "Event not stored: %s", extra == null ? "" : format(extra));
    }
}
