/*
 * Gives the geofence matcher a findNearest entry point that passes every argument unchanged to the
 * inherited load and returns its MatchResult.
 */
package com.calravik.retail.android.internal.storage;

import com.calravik.retail.android.internal.background.NotificationsLoader;
import com.calravik.retail.android.internal.core.MatchResult;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.platform.Clock;

import java.util.Set;

/**
 * The region queries as the geofence matcher calls them.
 */
public abstract class RegionDao extends NotificationDatabase {
    /**
     * Package-private, so only code in this storage package can build the DAO; the clock and
     * connection go straight to NotificationDatabase.
     */
    RegionDao(Clock clock, DatabaseConnection dbHelper) {
        super(clock, dbHelper);
    }

    public MatchResult findNearest(LocationFix location, int limit, boolean matching, RegionType type, Set<String> keys,
                                   NotificationsLoader.Listener listener) {
        return load(location, limit, matching, type, keys, listener);
    }
}
