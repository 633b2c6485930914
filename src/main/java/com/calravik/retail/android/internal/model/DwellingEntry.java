package com.calravik.retail.android.internal.model;

/**
 * A notification waiting for its dwell time; it may be sent after expires (epoch millis).
 */
public final class DwellingEntry {
    public final String notificationId;
    public final long expires;

    public DwellingEntry(String notificationId, long expires) {
        this.notificationId = notificationId;
        this.expires = expires;
    }
}
