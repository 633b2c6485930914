package com.calravik.retail.android.internal.storage;

/**
 * The notification table: one row per region of a campaign. Its definition is made by
 * NotificationMigration.
 */
public final class NotificationTable {
    public static final int TABLE_VERSION = 30;

    private NotificationTable() {
    }
}
