package com.calravik.retail.android.internal.storage;

/**
 * The notification_segmentation_history table (plainest form; its queries belong to the storage
 * work).
 */
public class SegmentationHistoryTable {
    public static final int TABLE_VERSION = 24;

    public final DatabaseConnection dbHelper;

    public SegmentationHistoryTable(DatabaseConnection dbHelper) {
        this.dbHelper = dbHelper;
    }
}
