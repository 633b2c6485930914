package com.calravik.retail.android.internal.storage;

import android.database.Cursor;

import com.calravik.retail.android.internal.model.StoredGeohash;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads the geohash areas held on the device with their versions, which a data update sends to
 * the server.
 */
public class GeohashLoader {
    public final DatabaseConnection dbHelper;

    public GeohashLoader(DatabaseConnection dbHelper) {
        this.dbHelper = dbHelper;
    }

    public Collection<StoredGeohash> getGeohashes() {
        List<StoredGeohash> geohashes = new ArrayList<>();
        try (Cursor cursor = dbHelper.getDatabase().query("geohash", new String[]{"value", "version"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                geohashes.add(new StoredGeohash(cursor.getString(0), cursor.getInt(1)));
            }
        }
        return geohashes;
    }
}
