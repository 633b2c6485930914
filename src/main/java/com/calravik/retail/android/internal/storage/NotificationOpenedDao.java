package com.calravik.retail.android.internal.storage;

/**
 * The opened-notification store as clearing the account reaches its database.
 */
public abstract class NotificationOpenedDao extends OpenedNotificationTable {
    public final DatabaseConnection dbHelper;

    NotificationOpenedDao(DatabaseConnection dbHelper, long expirySeconds) {
        super(dbHelper, expirySeconds);
        this.dbHelper = dbHelper;
    }
}
