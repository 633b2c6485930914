package com.calravik.retail.android.internal.storage;

import android.database.Cursor;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The locationhistory table (timestamp, latitude, longitude, accuracy): the device's last
 * locations, from which the fallback scheduler estimates the speed. The matcher writes it and
 * keeps at most max(historyLimit, minimumHistoryLimit) rows.
 */
public abstract class LocationHistoryDao {
    public final DatabaseConnection connection;
    public final DatabaseConnection dbHelper;
    /** How many locations a speed estimate reads. */
    public final int maxEntries;
    public final int historyLimit;
    /** The history never holds fewer than the speed estimate reads. */
    public final int minimumHistoryLimit;

    LocationHistoryDao(DatabaseConnection connection, int maxEntries, int historyLimit) {
        this.connection = connection;
        this.dbHelper = connection;
        this.maxEntries = maxEntries;
        this.historyLimit = historyLimit;
        this.minimumHistoryLimit = maxEntries;
        TableDefinition.register(connection, new TableDefinition("LocationHistory", "locationhistory",
                "CREATE TABLE IF NOT EXISTS locationhistory (timestamp integer NOT NULL, latitude real, longitude real, accuracy real)", 30));
    }

    /** A history that reads no locations makes no speed estimate. */
    public boolean isDisabled() {
        return maxEntries <= 0;
    }

    /** The latest locations, oldest first. */
    public Iterable<Location> getLastLocations(int count) {
        List<Location> locations = new ArrayList<>();
        try (Cursor cursor = connection.getDatabase().query("locationhistory", new String[]{"timestamp", "latitude", "longitude", "accuracy"},
                null, null, null, null, "rowid DESC", String.valueOf(count))) {
            while (cursor.moveToNext()) {
                Location location = new Location("history");
                location.setTime(cursor.getLong(0));
                location.setLatitude(cursor.getDouble(1));
                location.setLongitude(cursor.getDouble(2));
                location.setAccuracy(cursor.getFloat(3));
                locations.add(location);
            }
        }
        Collections.reverse(locations);
        return locations;
    }
}
