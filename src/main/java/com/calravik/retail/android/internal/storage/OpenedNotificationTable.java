package com.calravik.retail.android.internal.storage;

import android.database.Cursor;

import java.util.Date;

/**
 * The notifications_opened table (id, time in milliseconds): a notification counts as opened for
 * the store's expiry after it was opened, so that repeated taps are recorded once.
 */
public abstract class OpenedNotificationTable {
    public final DatabaseConnection databaseHelper;
    /** How long an open is remembered, in seconds. */
    public final long expirySeconds;

    OpenedNotificationTable(DatabaseConnection databaseHelper, long expirySeconds) {
        this.databaseHelper = databaseHelper;
        this.expirySeconds = expirySeconds;
        TableDefinition.register(databaseHelper, new TableDefinition("NotificationOpened", "notifications_opened",
                "CREATE TABLE IF NOT EXISTS notifications_opened (id varchar(255) NOT NULL, time integer NOT NULL)", 30));
    }

    /** Whether the notification was opened within the expiry before the date; expired rows go. */
    public boolean wasOpened(String id, Date date) {
        String since = String.valueOf(date.getTime() - expirySeconds * 1000L);
        databaseHelper.getDatabase().delete("notifications_opened", "time < ?", new String[]{since});
        try (Cursor cursor = databaseHelper.getDatabase().query("notifications_opened", new String[]{"id"},
                "id = ? AND time >= ?", new String[]{id, since}, null, null, null, "1")) {
            return cursor.moveToFirst();
        }
    }
}
