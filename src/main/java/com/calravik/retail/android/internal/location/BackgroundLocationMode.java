/*
 * Lists three location permission levels, each pairing a key string with a separate status string.
 */
package com.calravik.retail.android.internal.location;

public enum BackgroundLocationMode {
    DISABLED("off", "disabled"),
    WHEN_IN_USE("whenInUse", "whenInUse"),
    ALWAYS("always", "enabled");

    public final String key;
    public final String status;

    BackgroundLocationMode(String key, String status) {
        this.key = key;
        this.status = status;
    }
}
