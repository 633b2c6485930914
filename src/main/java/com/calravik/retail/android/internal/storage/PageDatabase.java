/*
 * Reads back the one cached contextual page from the contextual_page table, which the constructor
 * registers on the connection. The lookup takes the row with the latest timestamp, turns its
 * millisecond timestamp into a Date, matches its region_type text against each RegionType's value,
 * and parses the match payload JSON into a flat string map. Reading an empty table yields None,
 * not an error.
 */
package com.calravik.retail.android.internal.storage;

import android.database.Cursor;

import com.calravik.retail.android.internal.model.CachedPage;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.stores.StorageProvider;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The contextual_page table: the one page cached for the last triggered region (the page service
 * replaces it). Timestamps are in milliseconds, region_type is the type's key.
 */
public class PageDatabase implements StorageProvider {
    public final DatabaseConnection connection;

    public PageDatabase(DatabaseConnection connection) {
        this.connection = connection;
        TableDefinition.register(connection, new TableDefinition("ContextualPage", "contextual_page",
                "CREATE TABLE IF NOT EXISTS contextual_page (data text, region_type varchar(16), timestamp integer, "
                        + "notification_id varchar(255), match_payload text)", 30));
    }

    /**
     * Ordering by timestamp DESC with a limit of 1 means that, if several rows exist, only the
     * newest is read.
     */
    public Option<CachedPage> getContextualPage() {
        try (Cursor cursor = connection.getDatabase().query("contextual_page",
                new String[]{"data", "region_type", "timestamp", "notification_id", "match_payload"},
                null, null, null, null, "timestamp DESC", "1")) {
            if (!cursor.moveToFirst()) {
                return None.getInstance();
            }
            // A null or unknown region_type keeps GEOFENCE. The loop has no break, so if two types
            // shared a value, the later one in declaration order would win.
            RegionType regionType = RegionType.GEOFENCE;
            for (RegionType type : RegionType.values()) {
                if (type.value.equals(cursor.getString(1))) {
                    regionType = type;
                }
            }
            return new Some<>(new CachedPage(new Date(cursor.getLong(2)), cursor.getString(0), regionType, cursor.getString(3),
                    toMap(cursor.getString(4))));
        }
    }

    /**
     * A null payload is parsed as "{}" and gives an empty map. On a JSONException the keys copied
     * before the failure stay in the returned map.
     */
    private static Map<String, String> toMap(String json) {
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject object = new JSONObject(json == null ? "{}" : json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.getString(key));
            }
        } catch (JSONException e) {
            // a broken payload is read as none
        }
        return map;
    }
}
