package com.calravik.retail.android.internal.support;

/**
 * The notification factory as the matching service holds it.
 */
public interface FilterableNotificationFactoryBase {
}
