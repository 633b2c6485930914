package com.calravik.retail.android;

/**
 * When the SDK shows its ongoing notification while it works in the background.
 */
public enum StickyNotificationValue {
    NEVER,
    WAITING_FOR_NETWORK
}
