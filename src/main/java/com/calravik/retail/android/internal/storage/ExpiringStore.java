package com.calravik.retail.android.internal.storage;

import com.calravik.retail.android.internal.contract.ExpiringStorage;

/**
 * The opened-notification store as the registry builds it, with its expiry in seconds.
 */
public class ExpiringStore extends NotificationOpenedDao implements ExpiringStorage {
    public ExpiringStore(DatabaseConnection dbHelper, long expirySeconds) {
        super(dbHelper, expirySeconds);
    }
}
