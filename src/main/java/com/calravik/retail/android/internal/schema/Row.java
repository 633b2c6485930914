package com.calravik.retail.android.internal.schema;

import android.content.ContentValues;

import com.calravik.retail.android.internal.buffers.Table;

/**
 * A campaign or region of a data update as named columns and their values, which SQLite's
 * column types turn into numbers where the column holds numbers.
 * <pre>
 * table Row { keys: [string]; values: [string]; }
 * </pre>
 */
public final class Row extends Table {

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        for (int i = 0; i < vectorLength(4); i++) {
            values.put(string(vectorElement(4, i)), string(vectorElement(6, i)));
        }
        return values;
    }
}
