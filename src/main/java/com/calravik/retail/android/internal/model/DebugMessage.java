package com.calravik.retail.android.internal.model;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Match-run status texts; the time in a message is formatted with dateFormat.
 */
public enum DebugMessage {
    IN_COOLDOWN_PERIOD("In cooldown period until %s"),
    REJECTED_NOTIFICATION_FILTER("Rejected by the app's notification filter"),
    DWELL_SCHEDULED("Dwell check scheduled for %s");

    public final String message;
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

    DebugMessage(String message) {
        this.message = message;
    }
}
