package com.calravik.retail.android.internal.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * The notification_segmentation_history table: each tracking (segmentation) id of a sent
 * notification with the time it was sent, for occurrence conditions.
 */
public class SegmentationHistoryTable implements NotificationTracker {
    public static final int TABLE_VERSION = 24;

    public final DatabaseConnection dbHelper;

    public SegmentationHistoryTable(DatabaseConnection dbHelper) {
        this.dbHelper = dbHelper;
    }

    @Override
    public void trackNotifications(List<String> trackingIds, long time) {
        SQLiteDatabase db = dbHelper.getDatabase();
        for (String id : trackingIds) {
            ContentValues values = new ContentValues();
            values.put("segmentation_id", id);
            values.put("timestamp", time);
            db.insertWithOnConflict("notification_segmentation_history", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }
}
