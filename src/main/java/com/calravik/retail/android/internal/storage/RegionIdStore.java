package com.calravik.retail.android.internal.storage;

import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.platform.Clock;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The region ids of the state store that decide which regions a query loads.
 */
public abstract class RegionIdStore extends BeaconStateStore {
    public final DatabaseConnection database;

    RegionIdStore(Clock clock, DatabaseConnection database) {
        super(clock, database);
        this.database = database;
    }

    public Set<String> getConfiguredRegionIds(RegionType type) {
        return ids("configured", type);
    }

    public Set<String> getRegisteredRegionIds(SQLiteDatabase db, RegionType type) {
        return ids(db, "registered", type, Long.MIN_VALUE);
    }

    /** The notification ids delivered on entering a region that was not left since. */
    public Set<String> getEnteredRegionIds(Date now, RegionType type) {
        return ids("sent", type);
    }

    /** The regions monitored or waiting to be, which a query must load whatever their distance. */
    public Set<String> getRegionIds(RegionType type) {
        Set<String> ids = new HashSet<>(ids("active", type));
        ids.addAll(ids("pending", type));
        return ids;
    }
}
