package com.calravik.retail.android.internal.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.Event;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The events waiting to be sent (table events: id, type, time in milliseconds, extra as JSON).
 * Events older than maxAgeDays are dropped, and only the newest maxEvents are kept, so that a
 * device that cannot reach the server does not fill up.
 */
public class EventStore {
    public final DatabaseConnection dbHelper;
    public final int maxAgeDays;
    public final int maxEvents;

    public EventStore(DatabaseConnection dbHelper, int maxAgeDays, int maxEvents) {
        this.dbHelper = dbHelper;
        this.maxAgeDays = maxAgeDays;
        this.maxEvents = maxEvents;
        TableDefinition.register(dbHelper, new TableDefinition("Events", "events",
                "CREATE TABLE IF NOT EXISTS events (id varchar(64) NOT NULL PRIMARY KEY, type varchar(64) NOT NULL, "
                        + "time integer NOT NULL, extra text)", 30));
    }

    public void insertEvent(Event event) {
        SQLiteDatabase db = dbHelper.getDatabase();
        ContentValues values = new ContentValues();
        values.put("id", event.getId());
        values.put("type", event.getType());
        values.put("time", event.getTime().getTime());
        values.put("extra", new JSONObject(event.getExtra()).toString());
        db.insertWithOnConflict("events", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.execSQL("DELETE FROM events WHERE id NOT IN (SELECT id FROM events ORDER BY time DESC LIMIT ?)", new Object[]{maxEvents});
    }

    /** The stored events, oldest first, after dropping those past their age. */
    public Set<Event> loadEvents() {
        SQLiteDatabase db = dbHelper.getDatabase();
        long oldest = System.currentTimeMillis() - maxAgeDays * 86400000L;
        db.delete("events", "time < ?", new String[]{String.valueOf(oldest)});
        Set<Event> events = new LinkedHashSet<>();
        try (Cursor cursor = db.query("events", new String[]{"id", "type", "time", "extra"}, null, null, null, null, "time")) {
            while (cursor.moveToNext()) {
                events.add(new Event(cursor.getString(0), cursor.getString(1), new Date(cursor.getLong(2)), toMap(cursor.getString(3))));
            }
        }
        return events;
    }

    private static Map<String, String> toMap(String json) {
        Map<String, String> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.getString(key));
            }
        } catch (JSONException e) {
            // a broken row keeps its type and time
        }
        return map;
    }

    /** Adds a match payload to an event's details; a detail already there is kept. */
    public void putPayload(Map<String, String> extra, Map<String, String> payload) {
        if (payload == null) {
            return;
        }
        for (Map.Entry<String, String> entry : payload.entrySet()) {
            if (!extra.containsKey(entry.getKey())) {
                extra.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
