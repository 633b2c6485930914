package com.calravik.retail.android.internal.storage;

import android.database.sqlite.SQLiteDatabase;

/**
 * Adds the occurrence conditions (interval, occurrences) to segmentation properties made before
 * they existed.
 */
public class SegmentationMigration extends TableDefinition {
    public SegmentationMigration() {
        super("SegmentationMigration", null, null, 24);
    }

    @Override
    public void upgrade(SQLiteDatabase db, int oldVersion) {
        addColumn(db, "segmentation_property", "interval", "integer(10)");
        addColumn(db, "segmentation_property", "occurrences", "integer(5)");
    }
}
