package com.calravik.retail.android.internal.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A table of the SDK database: its CREATE statement and the schema version it last changed in.
 * On an upgrade from an older version the table is dropped and created again; the tables that
 * are only a copy of the server's data are filled again by the next data update.
 */
public class TableDefinition {
    public final String tag;
    public final String name;
    public final String createSql;
    public final int version;

    public TableDefinition(String tag, String name, String createSql, int version) {
        this.tag = tag;
        this.name = name;
        this.createSql = createSql;
        this.version = version;
    }

    /** Adds a store's own table to the connection once, however many stores share it. */
    static void register(DatabaseConnection connection, TableDefinition table) {
        for (Object existing : connection.tables) {
            if (existing instanceof TableDefinition && table.name.equals(((TableDefinition) existing).name)) {
                return;
            }
        }
        connection.tables.add(table);
    }

    public void create(SQLiteDatabase db) {
        if (createSql != null) {
            db.execSQL(createSql);
        }
    }

    public void upgrade(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < version && name != null) {
            db.execSQL("DROP TABLE IF EXISTS " + name);
        }
        create(db);
    }

    /** Adds a column that a database made by an older version lacks. */
    static void addColumn(SQLiteDatabase db, String table, String column, String type) {
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                if (column.equals(cursor.getString(cursor.getColumnIndexOrThrow("name")))) {
                    return;
                }
            }
            if (cursor.getCount() == 0) {
                return; // no such table: its CREATE statement makes the column
            }
        }
        db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + column + "\" " + type);
    }
}
