package com.calravik.retail.android.internal.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.platform.Clock;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The state of each region in the region_state table, one row per region, region type and
 * state: "inside" (the device is in it), "triggered" (a beacon region that has fired), "sent"
 * (a notification of it was delivered, which blocks it until the device leaves), and "active",
 * "pending", "configured", "registered" for the regions the OS monitors (written by the
 * monitoring backends), "active" with an expiry. BeaconStorage is the one object; the subclasses
 * are the views its callers cast it to.
 */
public abstract class BeaconStateStore {
    public final Clock clock;
    final DatabaseConnection connection;

    BeaconStateStore(Clock clock, DatabaseConnection connection) {
        this.clock = clock;
        this.connection = connection;
        TableDefinition.register(connection, new TableDefinition("RegionState", "region_state",
                "CREATE TABLE IF NOT EXISTS region_state (region_type integer(1) NOT NULL, region_id varchar(255) NOT NULL, "
                        + "state varchar(16) NOT NULL, expires integer, PRIMARY KEY (region_type, region_id, state))", 30));
    }

    Set<String> ids(SQLiteDatabase db, String state, RegionType type, long now) {
        Set<String> ids = new HashSet<>();
        try (Cursor cursor = db.query("region_state", new String[]{"region_id"},
                "state = ? AND region_type = ? AND (expires IS NULL OR expires > ?)",
                new String[]{state, String.valueOf(type.code), String.valueOf(now)}, null, null, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }

    Set<String> ids(String state, RegionType type) {
        return ids(connection.getDatabase(), state, type, Long.MIN_VALUE);
    }

    /** Replaces the regions of the type that are in the state. */
    void setIds(String state, Collection<String> ids, RegionType type) {
        SQLiteDatabase db = connection.getDatabase();
        db.delete("region_state", "state = ? AND region_type = ?", new String[]{state, String.valueOf(type.code)});
        for (String id : ids) {
            addId(db, state, id, type);
        }
    }

    void addId(SQLiteDatabase db, String state, String id, RegionType type) {
        ContentValues values = new ContentValues();
        values.put("region_type", type.code);
        values.put("region_id", id);
        values.put("state", state);
        db.insertWithOnConflict("region_state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The events already delivered for a region the device has not left since. */
    Collection<GeofenceEvent> blocked(Collection<GeofenceEvent> events, RegionType type) {
        Set<String> sent = ids("sent", type);
        Set<GeofenceEvent> blocked = new HashSet<>();
        for (GeofenceEvent event : events) {
            if (!event.triggerOnExit && sent.contains(event.getId())) {
                blocked.add(event);
            }
        }
        return blocked;
    }

    public Set<String> getInsideRegions(RegionType type) {
        return ids("inside", type);
    }

    public Set<String> getActiveRegions(long now, RegionType type) {
        return ids(connection.getDatabase(), "active", type, now);
    }

    public Set<String> getTriggeredRegions(RegionType type) {
        return ids("triggered", type);
    }

    /**
     * Replaces the triggered regions (region keys, "type:regionId"). Notifications delivered for a
     * region no longer triggered are unblocked; their ids start with the region id (see
     * NotificationStore).
     */
    public void setTriggeredRegions(Set<String> regions, RegionType type) {
        setIds("triggered", regions, type);
        SQLiteDatabase db = connection.getDatabase();
        for (String id : ids("sent", type)) {
            String regionId = id.contains(";") ? id.substring(0, id.indexOf(';')) : id;
            if (!regions.contains(type.key + ":" + regionId)) {
                db.delete("region_state", "state = 'sent' AND region_type = ? AND region_id = ?",
                        new String[]{String.valueOf(type.code), id});
            }
        }
    }

    public Collection<GeofenceEvent> filterAlreadyTriggered(Collection<GeofenceEvent> events, RegionType type) {
        return blocked(events, type);
    }
}
