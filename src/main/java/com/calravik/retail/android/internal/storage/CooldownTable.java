/*
 * Keeps one stored time per cooldown id in the cooldown_group table. lastSent and getLastSeen read
 * it as an Option, and recordSent overwrites it.
 */
package com.calravik.retail.android.internal.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

/**
 * The cooldown_group table: for each cooldown group, when a notification of it was last sent (in
 * milliseconds). The matcher adds the group's cooldown to it.
 */
public abstract class CooldownTable {
    public static final int TABLE_VERSION = 24;

    final DatabaseConnection connection;

    CooldownTable(DatabaseConnection connection) {
        this.connection = connection;
    }

    public Option<Long> lastSent(String cooldownId) {
        try (Cursor cursor = connection.getDatabase().query("cooldown_group", new String[]{"value"}, "id = ?",
                new String[]{cooldownId}, null, null, null)) {
            // Only the first matching row is read. With no row for the id, moveToFirst is false
            // and the result is None. The try block closes the cursor either way.
            return cursor.moveToFirst() ? new Some<>(cursor.getLong(0)) : None.<Long>getInstance();
        }
    }

    public Option<Long> getLastSeen(String cooldownId) {
        // This gives the same result as lastSent, under the name some callers use.
        return lastSent(cooldownId);
    }

    public void recordSent(String cooldownId, long time) {
        ContentValues values = new ContentValues();
        values.put("id", cooldownId);
        values.put("value", time);
        // If the table's constraints make a row with this id clash, CONFLICT_REPLACE swaps the old
        // row for the new one instead of failing.
        connection.getDatabase().insertWithOnConflict("cooldown_group", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
