package com.calravik.retail.android.internal.storage;

import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.platform.Clock;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The region states as the geofence matcher reads and writes them.
 */
public abstract class GeofenceDao extends TriggerKeyStore {
    public final DatabaseConnection dbHelper;

    GeofenceDao(Clock clock, DatabaseConnection dbHelper) {
        super(clock, dbHelper);
        this.dbHelper = dbHelper;
    }

    public Set<String> getActiveIds(RegionType type) {
        return ids("active", type);
    }

    public Set<String> getPendingIds(SQLiteDatabase db, RegionType type) {
        return ids(db, "pending", type, Long.MIN_VALUE);
    }

    public Set<String> getInsideIds(RegionType type) {
        return ids("inside", type);
    }

    /**
     * Replaces the regions the device is inside. A notification delivered for a region the device
     * has now left is no longer blocked, so entering again triggers it again.
     */
    public void setInsideIds(Set<String> ids, RegionType type) {
        setIds("inside", ids, type);
        Set<String> left = new HashSet<>(ids("sent", type));
        left.removeAll(ids);
        SQLiteDatabase db = dbHelper.getDatabase();
        for (String id : left) {
            db.delete("region_state", "state = 'sent' AND region_type = ? AND region_id = ?",
                    new String[]{String.valueOf(type.code), id});
        }
    }

    public Collection<GeofenceEvent> filterBlocked(Collection<GeofenceEvent> events, RegionType type) {
        return blocked(events, type);
    }
}
