package com.calravik.retail.android.internal.storage;

import android.database.DatabaseUtils;

import com.calravik.retail.android.internal.background.NotificationsLoader;
import com.calravik.retail.android.internal.core.MatchResult;
import com.calravik.retail.android.internal.model.Condition;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.platform.Clock;

import java.util.Collection;
import java.util.Set;

/**
 * The region queries with the clock, including the prepared queries of the beacon and external
 * region matchers: buildQuery fills in their %s slots, runQuery runs them with the caller's
 * arguments.
 */
public abstract class NotificationDatabase extends NotificationStore {
    public final Clock timeSource;

    NotificationDatabase(Clock timeSource, DatabaseConnection dbHelper) {
        super(dbHelper);
        this.timeSource = timeSource;
    }

    @Override
    long now() {
        return timeSource.currentTime();
    }

    public MatchResult fetchNearby(LocationFix location, int limit, boolean matching, RegionType type, Set<String> keys,
                                   NotificationsLoader.Listener listener) {
        return load(location, limit, matching, type, keys, listener);
    }

    /**
     * Fills the query's slots: today's opening hours column and the region filter of the first
     * select (for beacons, only the beacons seen), and in a second select the regions of the
     * given keys. The callers' argument lists are fixed, so the keys and beacon ids go in as
     * escaped literals. The region type travels in a leading comment for runQuery.
     */
    public String buildQuery(String sql, RegionType type, Set<String> keys, Collection<?> conditions) {
        // The first select's conditions close one parenthesis more than they open: the filter
        // opens it.
        String filter = "(" + typeFilter(type);
        if (type == RegionType.BEACON) {
            StringBuilder beacons = new StringBuilder("(0");
            for (Object item : conditions) {
                Condition condition = (Condition) item;
                beacons.append(" OR (n.beacon_uuid = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(condition.uuid)))
                        .append(" COLLATE NOCASE AND beacon_major_id = ").append(condition.major)
                        .append(" AND beacon_minor_id = ").append(condition.minor).append(')');
            }
            filter += beacons + ") AND ";
        }
        String openingHours = openingHoursColumn();
        int slots = sql.split("%s", -1).length - 1;
        if (slots < 4) {
            return comment(type) + String.format(sql, openingHours, filter);
        }
        StringBuilder keyList = new StringBuilder();
        for (String key : keys) {
            keyList.append(keyList.length() == 0 ? "" : ", ").append(DatabaseUtils.sqlEscapeString(key));
        }
        return comment(type) + String.format(sql, openingHours, filter, openingHours,
                typeFilter(type) + "geofence_id IN (" + keyList + ")");
    }

    private static String comment(RegionType type) {
        return "/*" + type.key + "*/ ";
    }

    public MatchResult runQuery(String query, String[] args, int limit, boolean debug) {
        RegionType type = RegionType.GEOFENCE;
        for (RegionType candidate : RegionType.values()) {
            if (query.startsWith(comment(candidate))) {
                type = candidate;
            }
        }
        return select(query, args, type, limit);
    }
}
