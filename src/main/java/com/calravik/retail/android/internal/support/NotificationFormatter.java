package com.calravik.retail.android.internal.support;

/**
 * The notification factory as the trigger information handler holds it.
 */
public interface NotificationFormatter {
}
