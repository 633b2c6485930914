package com.calravik.retail.android.internal.contract;

import com.calravik.retail.android.internal.dao.OpenedNotificationStore;

/**
 * The expiring store of opened notifications (ExpiringStore) as the registry builds it.
 */
public interface ExpiringStorage extends OpenedNotificationStore {
}
