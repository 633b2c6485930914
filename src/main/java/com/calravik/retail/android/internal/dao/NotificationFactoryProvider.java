package com.calravik.retail.android.internal.dao;

/**
 * The notification intent factory as the matching service holds it.
 */
public interface NotificationFactoryProvider {
}
