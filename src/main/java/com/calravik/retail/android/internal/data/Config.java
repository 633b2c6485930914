package com.calravik.retail.android.internal.data;

/**
 * The notification database settings (NotificationMatchStore) as the matchers hold it.
 */
public interface Config {
}
