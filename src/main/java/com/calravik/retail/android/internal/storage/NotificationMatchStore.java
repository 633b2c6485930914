package com.calravik.retail.android.internal.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.calravik.retail.android.internal.background.NotificationsLoader;
import com.calravik.retail.android.internal.common.AppStateTracker;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.core.MatchResult;
import com.calravik.retail.android.internal.data.Config;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.GeofenceProperty;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.platform.Clock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The notification store the matchers share: region queries that honour the app's
 * segmentation properties, and the "offered" flag of the regions handed on for delivery (set
 * while the app filters them, cleared once it has chosen).
 */
public class NotificationMatchStore extends MatchQueryStore implements Config {
    public final SettingsStore settings;
    public final AppStateTracker appStateTracker;

    public NotificationMatchStore(Clock clock, DatabaseConnection dbHelper, SettingsStore settings, AppStateTracker appStateTracker) {
        super(clock, dbHelper);
        this.settings = settings;
        this.appStateTracker = appStateTracker;
    }

    /** Also, a campaign's segmentation properties must all equal the app's properties of that key. */
    @Override
    boolean accepts(GeofenceEvent event) {
        if (!super.accepts(event)) {
            return false;
        }
        if (event.properties.isEmpty()) {
            return true;
        }
        Map<String, String> properties = settings.getProperties();
        for (GeofenceProperty property : event.properties) {
            if (property.value != null && !String.valueOf(property.value).equals(properties.get(property.key))) {
                return false;
            }
        }
        return true;
    }

    public MatchResult findNearby(LocationFix location, int limit, boolean matching, RegionType type, Set<String> keys,
                                  NotificationsLoader.Listener listener) {
        return load(location, limit, matching, type, keys, listener);
    }

    public void markMatched(Set<Integer> internalIds, boolean offered) {
        if (internalIds.isEmpty()) {
            return;
        }
        List<String> args = new ArrayList<>();
        args.add(offered ? "1" : "0");
        for (Integer id : internalIds) {
            args.add(String.valueOf(id));
        }
        dbHelper.getDatabase().execSQL("UPDATE notification SET offered = ? WHERE id IN (" + placeholders(internalIds.size()) + ")",
                args.toArray());
    }

    /** The given regions that are still marked offered, i.e. waiting for the app's choice. */
    public Collection<GeofenceEvent> findMatches(Collection<Integer> internalIds) {
        if (internalIds.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> args = new ArrayList<>();
        java.util.Collections.addAll(args, "0", "0", "0", "0", "0", "0");
        for (Integer id : internalIds) {
            args.add(String.valueOf(id));
        }
        String sql = "SELECT " + String.format(COLUMNS, openingHoursColumn()) + "WHERE offered = 1 AND n.id IN ("
                + placeholders(internalIds.size()) + ")";
        return select(sql, args.toArray(new String[0]), null, Integer.MAX_VALUE).matches;
    }

    /** Whether a region of the key (a geofence id) is stored. */
    public boolean isTracked(String key) {
        try (Cursor cursor = dbHelper.getDatabase().query("notification", new String[]{"id"}, "geofence_id = ?",
                new String[]{key}, null, null, null, "1")) {
            return cursor.moveToFirst();
        }
    }

    /** Marks the regions of the key as offered; value and detail are for the debug log only. */
    public void markMatched(String key, String value, Object detail) {
        ContentValues values = new ContentValues();
        values.put("offered", 1);
        dbHelper.getDatabase().update("notification", values, "geofence_id = ?", new String[]{key});
    }
}
