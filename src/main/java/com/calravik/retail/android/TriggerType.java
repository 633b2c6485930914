package com.calravik.retail.android;

/**
 * Whether a region (beacon or the app's own) was entered or left.
 */
public enum TriggerType {
    ENTER,
    EXIT
}
