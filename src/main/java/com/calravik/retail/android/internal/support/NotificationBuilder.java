package com.calravik.retail.android.internal.support;

/**
 * The geotrigger factory as the trigger information handler holds it.
 */
public interface NotificationBuilder {
}
