package com.calravik.retail.android.internal.storage;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * The rows of a query over known columns, turned into objects one row at a time.
 */
public class CursorList {
    /** Makes one object of the cursor's current row. */
    public interface Mapper<T> {
        T map(String[] columns, Cursor cursor);
    }

    public final String[] columns;
    public final Cursor cursor;

    public CursorList(String[] columns, Cursor cursor) {
        this.columns = columns;
        this.cursor = cursor;
    }

    public <T> ArrayList<T> map(Mapper<T> mapper) {
        ArrayList<T> result = new ArrayList<>(cursor.getCount());
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            result.add(mapper.map(columns, cursor));
        }
        return result;
    }
}
