package com.calravik.retail.android;

/**
 * When the SDK shows its ongoing notification while it works in the background. The value is the
 * string the settings store keeps.
 */
public enum StickyNotificationValue {
    NEVER("never"),
    WAITING_FOR_NETWORK("waiting_for_network");

    private final String value;

    StickyNotificationValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
