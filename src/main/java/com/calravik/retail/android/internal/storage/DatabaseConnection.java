package com.calravik.retail.android.internal.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's SQLite database. The worker thread opens it, runs its queue in one transaction and
 * closes it again, which commits the transaction. Table definitions added to tables are created
 * when the database is created or upgraded.
 */
public class DatabaseConnection extends SQLiteOpenHelper {
    public final List<Object> tables = new ArrayList<>();
    public SQLiteDatabase db;

    public DatabaseConnection(Context context, String name, int version, boolean inMemory) {
        super(context, inMemory ? null : name, null, version);
    }

    public synchronized SQLiteDatabase getDatabase() {
        if (db == null || !db.isOpen()) {
            db = getWritableDatabase();
        }
        return db;
    }

    /** The same database; some callers use this name. */
    public SQLiteDatabase openDatabase() {
        return getDatabase();
    }

    @Override
    public void onConfigure(SQLiteDatabase database) {
        database.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        createTables(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        createTables(database);
    }

    private void createTables(SQLiteDatabase database) {
        for (Object table : tables) {
            if (table instanceof TableDefinition) {
                database.execSQL(((TableDefinition) table).createSql);
            }
        }
    }

    /** Commits the open transaction, if any, and closes the database. */
    @Override
    public synchronized void close() {
        if (db != null && db.isOpen() && db.inTransaction()) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        super.close();
        db = null;
    }
}
