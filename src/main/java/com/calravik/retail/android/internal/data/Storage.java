package com.calravik.retail.android.internal.data;

/**
 * The notification status store (NotificationStore) as the match-run state holds it.
 */
public interface Storage {
}
