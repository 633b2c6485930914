package com.calravik.retail.android.internal.dao;

/**
 * The opened-notification store as the matching service holds it.
 */
public interface OpenedNotificationStore {
}
