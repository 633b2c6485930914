package com.calravik.retail.android.internal.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.background.NotificationsLoader;
import com.calravik.retail.android.internal.core.MatchResult;
import com.calravik.retail.android.internal.data.Storage;
import com.calravik.retail.android.internal.model.Condition;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.GeofenceProperty;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.MatchRecord;
import com.calravik.retail.android.internal.model.NotificationStatus;
import com.calravik.retail.android.internal.model.RegionEvent;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.StatusReason;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Reads the regions of the notification table (joined with their campaign and its segmentation
 * properties) into GeofenceEvents, and keeps the debug status of each region of a match run in
 * notification_status. An event's id is "regionId;campaignId", its internal id the row id; its
 * trigger properties and custom region fields come from their tables, its polygon from polygon.
 */
public class NotificationStore implements Storage {
    public final DatabaseConnection dbHelper;
    public final DatabaseConnection connection;

    /** The columns every region query selects, the given queries' set plus the region kind. */
    static final String COLUMNS = "c.server_id campaign_id, geofence_id, experiment_id, experiment_message_id, n.latitude latitude, "
            + "n.longitude longitude, c.message, c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, match_range, "
            + "CASE WHEN ((CAST(? AS REAL) BETWEEN (n.latitude - match_range_lat) AND (n.latitude + match_range_lat)) "
            + "AND (CAST(? AS REAL) BETWEEN (n.longitude - match_range_long) AND (n.longitude + match_range_long))) THEN 1 ELSE 0 END is_inside, "
            + "((n.latitude - ?) * (n.latitude - ?) + (n.longitude - ?) * (n.longitude - ?)) distance, %s opening_hours, n.id, "
            + "beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, s.key, s.value, s.property_type, s.operator, "
            + "s.interval, s.occurrences, c.id, n.is_polygon, n.beacon_uuid, n.is_external_region, n.cooldown_seconds "
            + "FROM notification n JOIN campaign c ON n.campaignid = c.id LEFT JOIN segmentation_property s ON c.id = s.campaignid ";

    /** The campaign handler type whose data is a contextual page. */
    public static final String CONTEXTUAL_PAGE = "contextual_page";

    /** Nearest notifications as the listing of nearby notifications reads them. */
    public static final class Nearest {
        public final List<GeofenceEvent> items;

        Nearest(List<GeofenceEvent> items) {
            this.items = items;
        }
    }

    public NotificationStore(DatabaseConnection dbHelper) {
        this.dbHelper = dbHelper;
        this.connection = dbHelper;
        TableDefinition.register(dbHelper, new TableDefinition("NotificationStatus", "notification_status",
                "CREATE TABLE IF NOT EXISTS notification_status (id varchar(255) NOT NULL, region_id varchar(255), "
                        + "campaign_id varchar(32), type varchar(16), latitude real, longitude real, distance real, "
                        + "reason varchar(255), is_latest_match_run integer(1) NOT NULL DEFAULT 1)", 30));
    }

    /** The current time in milliseconds, as the campaign timestamps are kept. */
    long now() {
        return System.currentTimeMillis();
    }

    /**
     * Whether a loaded event may be offered: a campaign with timespans only within one of them
     * (seconds). The settings-aware store also checks segmentation.
     */
    boolean accepts(GeofenceEvent event) {
        String now = String.valueOf(now() / 1000L);
        try (Cursor cursor = dbHelper.getDatabase().rawQuery("SELECT SUM(CASE WHEN (t.\"startTimestamp\" IS NULL OR t.\"startTimestamp\" <= ?) "
                        + "AND (t.\"endTimestamp\" IS NULL OR t.\"endTimestamp\" >= ?) THEN 1 ELSE 0 END), COUNT(*) FROM timespan t "
                        + "JOIN campaign c ON t.campaignid = c.id WHERE c.server_id = ?",
                new String[]{now, now, event.campaignId})) {
            return !cursor.moveToFirst() || cursor.getInt(1) == 0 || cursor.getInt(0) > 0;
        }
    }

    // Match-run status.

    public void insert(NotificationStatus status) {
        ContentValues values = new ContentValues();
        values.put("id", status.id);
        values.put("region_id", status.regionId.getOrElse(null));
        values.put("campaign_id", status.campaignId);
        values.put("type", status.regionType.key);
        if (!Double.isNaN(status.latitude)) {
            values.put("latitude", status.latitude);
            values.put("longitude", status.longitude);
        }
        values.put("distance", status.distance);
        values.put("reason", status.reason);
        values.put("is_latest_match_run", 1);
        dbHelper.getDatabase().insert("notification_status", null, values);
    }

    public NotificationStatus fromCursor(Cursor cursor) {
        String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
        RegionType regionType = RegionType.GEOFENCE;
        for (RegionType candidate : RegionType.values()) {
            if (candidate.key.equals(type)) {
                regionType = candidate;
            }
        }
        int latitude = cursor.getColumnIndexOrThrow("latitude");
        int longitude = cursor.getColumnIndexOrThrow("longitude");
        return new NotificationStatus(cursor.getString(cursor.getColumnIndexOrThrow("id")),
                optString(cursor, "region_id"), cursor.getString(cursor.getColumnIndexOrThrow("campaign_id")),
                regionType, cursor.isNull(latitude) ? Double.NaN : cursor.getDouble(latitude),
                cursor.isNull(longitude) ? Double.NaN : cursor.getDouble(longitude),
                cursor.getDouble(cursor.getColumnIndexOrThrow("distance")), cursor.getString(cursor.getColumnIndexOrThrow("reason")));
    }

    private static Option<String> optString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? None.<String>getInstance() : new Some<>(cursor.getString(index));
    }

    // Region queries.

    public Nearest findNearest(GeoLocation location, int limit, boolean matching, RegionType type, Set<String> keys,
                               NotificationsLoader.Listener listener) {
        return new Nearest(load(location, limit, matching, type, keys, listener).matches);
    }

    /**
     * The regions of the type nearest to the location, those containing it first, and always the
     * regions whose keys are given (the ones monitored). For matching, regions already offered
     * are left out. The listener is told once.
     */
    MatchResult load(GeoLocation location, int limit, boolean matching, RegionType type, Set<String> keys,
                     NotificationsLoader.Listener listener) {
        List<String> args = new ArrayList<>();
        String lat = String.valueOf(location.latitude);
        String lon = String.valueOf(location.longitude);
        Collections.addAll(args, lat, lon, lat, lat, lon, lon);
        String now = String.valueOf(now());
        Collections.addAll(args, matching ? "0" : "1", now, now);
        StringBuilder order = new StringBuilder();
        if (keys != null && !keys.isEmpty()) {
            order.append("CASE WHEN geofence_id IN (").append(placeholders(keys.size())).append(") THEN 0 ELSE 1 END, ");
            args.addAll(keys);
        }
        // LIMIT would count joined segmentation rows; select() keeps the first limit regions.
        args.add("-1");
        String sql = "SELECT " + String.format(COLUMNS, openingHoursColumn()) + "WHERE " + typeFilter(type)
                + "((offered = 0) OR (offered IS NULL) OR (offered = ?)) AND ((? >= c.campaign_start_timestamp) OR "
                + "(c.campaign_start_timestamp IS NULL)) AND ((? <= c.campaign_end_timestamp) OR (c.campaign_end_timestamp IS NULL)) "
                + "ORDER BY " + order + "is_inside DESC, distance LIMIT ?";
        MatchResult result = select(sql, args.toArray(new String[0]), type, limit);
        LocationFix loaded = location instanceof LocationFix ? (LocationFix) location
                : new LocationFix(location.latitude, location.longitude, 0f);
        listener.onLoaded(result.regionEvents, result.matches, loaded);
        return result;
    }

    static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ", ?");
        }
        return builder.toString();
    }

    /** The start of a WHERE clause that keeps the rows of the region type. */
    static String typeFilter(RegionType type) {
        switch (type) {
            case BEACON:
                return "n.beacon_uuid IS NOT NULL AND ";
            case EXTERNAL:
                return "n.is_external_region = 1 AND ";
            default:
                return "n.beacon_uuid IS NULL AND (n.is_external_region IS NULL OR n.is_external_region = 0) AND ";
        }
    }

    /** Today's opening hours column. */
    String openingHoursColumn() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now());
        String[] days = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        return "opening_hours_" + days[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * Runs a region query and builds one event per notification row, with the segmentation
     * properties of its campaign. Rows without a region kind column take the given type.
     */
    MatchResult select(String sql, String[] args, RegionType type, int limit) {
        SQLiteDatabase db = dbHelper.getDatabase();
        Map<Integer, GeofenceEvent> events = new LinkedHashMap<>();
        Map<Integer, List<GeofenceProperty>> properties = new LinkedHashMap<>();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                // The queries select n.id and later c.id; the first "id" is the region's.
                int internalId = cursor.getInt(Arrays.asList(cursor.getColumnNames()).indexOf("id"));
                List<GeofenceProperty> eventProperties = properties.get(internalId);
                if (eventProperties == null) {
                    if (events.size() >= limit) {
                        continue;
                    }
                    eventProperties = new ArrayList<>();
                    properties.put(internalId, eventProperties);
                    events.put(internalId, toEvent(cursor, internalId, type, eventProperties));
                }
                Option<String> key = optString(cursor, "key");
                if (key.isDefined()) {
                    eventProperties.add(new GeofenceProperty(key.get(), optString(cursor, "value").getOrElse(null)));
                }
            }
        }
        List<GeofenceEvent> matches = new ArrayList<>();
        List<RegionEvent> regionEvents = new ArrayList<>();
        for (GeofenceEvent event : events.values()) {
            if (event.polygon.isDefined()) {
                loadPolygon(db, event);
            }
            event.triggerProperties = loadFields(db, "trigger_properties", event.internalId);
            event.externalProperties = loadFields(db, "custom_region_fields", event.internalId);
            if (accepts(event)) {
                matches.add(event);
            } else if (!event.properties.isEmpty()) {
                // Kept for the match status and the activity monitor, which registers for the
                // activities that a segmentation names.
                regionEvents.add(new RegionEvent(event, StatusReason.SEGMENTATION_FILTERED));
            }
        }
        return new MatchResult(matches, regionEvents, new ArrayList<MatchRecord>());
    }

    private GeofenceEvent toEvent(Cursor cursor, int internalId, RegionType type, List<GeofenceProperty> properties) {
        String regionId = optString(cursor, "geofence_id").getOrElse("");
        String campaignId = optString(cursor, "campaign_id").getOrElse("");
        Option<Integer> matchRange = optInt(cursor, "match_range");
        String handlerType = optString(cursor, "handler_type").getOrElse("");
        // A campaign of this handler type shows no notification: its data is a page, stored as soon
        // as the region matches (the geofence matcher reads the flag as immediate).
        boolean contextualPage = CONTEXTUAL_PAGE.equals(handlerType);
        Option<Integer> cooldown = optInt(cursor, "cooldown_seconds");
        GeofenceEvent event = new GeofenceEvent(regionId + ";" + campaignId, optString(cursor, "region_label").getOrElse(""),
                optString(cursor, "opening_hours"), None.<Integer>getInstance(), None.<Integer>getInstance(),
                optString(cursor, "message").getOrElse(""), Collections.<String>emptyList(),
                handlerType, optString(cursor, "data").getOrElse(""), matchRange,
                optInt(cursor, "trigger_on_exit").getOrElse(0) != 0, 0, new ArrayList<Condition>(), false, false, true, contextualPage,
                Collections.<String>emptyList(), Collections.<String>emptyList(), 0, campaignId, cooldown,
                properties, Collections.<String, String>emptyMap(), false);
        event.hasContextualPage = contextualPage;
        event.regionType = regionType(cursor, type);
        event.regionId = regionId;
        event.internalId = internalId;
        event.matchId = UUID.randomUUID().toString();
        event.matchRange = matchRange;
        event.major = optInt(cursor, "beacon_major_id");
        event.minor = optInt(cursor, "beacon_minor_id");
        // A beacon region's match range is how near its beacon must be seen (BeaconMatcher).
        event.distanceLimit = matchRange;
        event.dwellingMinutes = optInt(cursor, "dwelling_minutes").getOrElse(0);
        // The campaign's handler type says what its notification is: a landing page or an app link
        // to open on a tap, or a geotrigger that is handed to the app and never shown.
        event.isLandingPage = "landing_page".equals(event.handlerType);
        event.isAppLink = "app_link".equals(event.handlerType);
        event.geotrigger = "geotrigger".equals(event.handlerType);
        if (cooldown.isDefined()) {
            // The campaign is the region's cooldown group: once one of its notifications is sent,
            // its regions wait the cooldown out.
            event.cooldowns = Collections.singletonList(new Cooldown(campaignId, cooldown.get()));
        }
        int latitude = cursor.getColumnIndex("latitude");
        int longitude = cursor.getColumnIndex("longitude");
        if (latitude >= 0 && !cursor.isNull(latitude) && !cursor.isNull(longitude)) {
            event.center = new Some<>(new GeoLocation(cursor.getDouble(latitude), cursor.getDouble(longitude)));
        }
        if (optInt(cursor, "is_polygon").getOrElse(0) != 0) {
            event.polygon = new Some<List<GeoLocation>>(new ArrayList<GeoLocation>());
        } else if (event.center.isDefined()) {
            // A circle is matched as the outline of its one centre point: the matcher measures
            // the distance to the outline, and a region without one would match anywhere.
            event.polygon = new Some<List<GeoLocation>>(new ArrayList<>(Collections.singletonList(event.center.get())));
        }
        return event;
    }

    private static RegionType regionType(Cursor cursor, RegionType type) {
        int uuid = cursor.getColumnIndex("beacon_uuid");
        if (type != null || uuid < 0) {
            return type == null ? RegionType.GEOFENCE : type;
        }
        if (!cursor.isNull(uuid)) {
            return RegionType.BEACON;
        }
        return optInt(cursor, "is_external_region").getOrElse(0) != 0 ? RegionType.EXTERNAL : RegionType.GEOFENCE;
    }

    private static Option<Integer> optInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? None.<Integer>getInstance() : new Some<>(cursor.getInt(index));
    }

    /** A region's key/value rows of trigger_properties or custom_region_fields. */
    private static Map<String, String> loadFields(SQLiteDatabase db, String table, int internalId) {
        Map<String, String> fields = new LinkedHashMap<>();
        try (Cursor cursor = db.query(table, new String[]{"\"key\"", "value"}, "notificationid = ?",
                new String[]{String.valueOf(internalId)}, null, null, null)) {
            while (cursor.moveToNext()) {
                fields.put(cursor.getString(0), cursor.getString(1));
            }
        }
        return fields;
    }

    private static void loadPolygon(SQLiteDatabase db, GeofenceEvent event) {
        try (Cursor cursor = db.query("polygon", new String[]{"latitude", "longitude"}, "notification_internal_id = ?",
                new String[]{String.valueOf(event.internalId)}, null, null, "id")) {
            while (cursor.moveToNext()) {
                event.polygon.get().add(new GeoLocation(cursor.getDouble(0), cursor.getDouble(1)));
            }
        }
    }
}
