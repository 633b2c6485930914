package com.calravik.retail.android.internal.storage;

import android.database.sqlite.SQLiteDatabase;

/**
 * Adds the start and end columns to timespan tables made before they existed.
 */
public class TimespanMigration extends TableDefinition {
    public TimespanMigration() {
        super("TimespanMigration", null, null, TimespanTable.TABLE_VERSION);
    }

    @Override
    public void upgrade(SQLiteDatabase db, int oldVersion) {
        addColumn(db, "timespan", "startTimestamp", "integer(12)");
        addColumn(db, "timespan", "endTimestamp", "integer(12)");
    }
}
