package com.calravik.retail.android.internal.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.contract.SettingsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;

/**
 * Writes the server's campaigns and regions, one geohash area at a time: the geohash table keeps
 * each area's version, and an area sent again replaces its regions. A full update replaces
 * everything held. The update may arrive twice (a push is checked, then applied); writing it
 * again gives the same rows.
 */
public class ConfigTable implements DataUpdateParser {
    public final DatabaseConnection dbHelper;
    public final SettingsStore settings;

    public ConfigTable(DatabaseConnection dbHelper, SettingsStore settings) {
        this.dbHelper = dbHelper;
        this.settings = settings;
    }

    @Override
    public Result parse(Source response) {
        if (response.isFullUpdate()) {
            SQLiteDatabase db = dbHelper.getDatabase();
            db.delete("notification", null, null);
            db.delete("geohash", null, null);
            db.delete("campaign", null, null);
        }
        response.store(this);
        return new Result(response.getBeaconUuids());
    }

    /**
     * Replaces a geohash area: its version, its regions (notification columns, plus
     * "campaign_server_id" naming the campaign, and optionally "polygon" as "lat,lon;..." and
     * "trigger_properties"/"custom_region_fields" as JSON objects) and the campaigns they use
     * (campaign columns, keyed by server_id, and optionally "segmentation_properties" and "timespans"
     * as JSON arrays of segmentation_property and timespan columns). Regions whose campaign is not
     * known are skipped.
     */
    public void replaceGeohash(String geohash, int version, List<ContentValues> campaigns, List<ContentValues> regions) {
        SQLiteDatabase db = dbHelper.getDatabase();
        db.delete("notification", "geohash = ?", new String[]{geohash});
        db.delete("geohash", "value = ?", new String[]{geohash});
        ContentValues area = new ContentValues();
        area.put("value", geohash);
        area.put("version", version);
        db.insert("geohash", null, area);
        for (ContentValues campaign : campaigns) {
            ContentValues values = new ContentValues(campaign);
            values.remove("segmentation_properties");
            values.remove("timespans");
            long id = campaignId(db, campaign.getAsString("server_id"));
            if (id < 0) {
                id = db.insert("campaign", null, values);
            } else {
                // an update keeps the row, so that its other regions stay
                db.update("campaign", values, "id = ?", new String[]{String.valueOf(id)});
            }
            replaceRows(db, "segmentation_property", id, campaign.getAsString("segmentation_properties"));
            replaceRows(db, "timespan", id, campaign.getAsString("timespans"));
        }
        for (ContentValues region : regions) {
            ContentValues values = new ContentValues(region);
            long campaignId = campaignId(db, values.getAsString("campaign_server_id"));
            String polygon = values.getAsString("polygon");
            String triggerProperties = values.getAsString("trigger_properties");
            String customFields = values.getAsString("custom_region_fields");
            for (String extra : new String[]{"campaign_server_id", "polygon", "trigger_properties", "custom_region_fields"}) {
                values.remove(extra);
            }
            if (campaignId >= 0) {
                values.put("campaignid", campaignId);
                values.put("geohash", geohash);
                long id = db.insert("notification", null, values);
                insertPolygon(db, id, polygon);
                insertFields(db, "trigger_properties", id, triggerProperties);
                insertFields(db, "custom_region_fields", id, customFields);
            }
        }
        // Campaigns left without a region in any area are gone from the server's answer, and so
        // are the shapes of regions replaced.
        db.execSQL("DELETE FROM campaign WHERE id NOT IN (SELECT campaignid FROM notification)");
        db.execSQL("DELETE FROM polygon WHERE notification_internal_id NOT IN (SELECT id FROM notification)");
    }

    /** A region's outline, given as "lat,lon;lat,lon;...", one polygon row per point. */
    private static void insertPolygon(SQLiteDatabase db, long notificationId, String points) {
        if (points == null || points.isEmpty()) {
            return;
        }
        for (String point : points.split(";")) {
            String[] latLon = point.split(",");
            ContentValues values = new ContentValues();
            values.put("notification_internal_id", notificationId);
            values.put("latitude", Double.parseDouble(latLon[0].trim()));
            values.put("longitude", Double.parseDouble(latLon[1].trim()));
            db.insert("polygon", null, values);
        }
        ContentValues flag = new ContentValues();
        flag.put("is_polygon", 1);
        db.update("notification", flag, "id = ?", new String[]{String.valueOf(notificationId)});
    }

    /** A region's key/value fields, given as a JSON object of strings. */
    private static void insertFields(SQLiteDatabase db, String table, long notificationId, String json) {
        if (json == null) {
            return;
        }
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                ContentValues values = new ContentValues();
                values.put("notificationid", notificationId);
                values.put("key", key);
                values.put("value", object.getString(key));
                db.insert(table, null, values);
            }
        } catch (JSONException e) {
            // fields that can't be read are left out; the region itself is kept
        }
    }

    /**
     * Replaces a campaign's rows in the table (deleting a campaign removes them with it) by those
     * given as a JSON array of objects of the table's columns.
     */
    private static void replaceRows(SQLiteDatabase db, String table, long campaignId, String json) {
        db.delete(table, "campaignid = ?", new String[]{String.valueOf(campaignId)});
        if (json == null) {
            return;
        }
        try {
            JSONArray rows = new JSONArray(json);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("campaignid", campaignId);
                for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!row.isNull(key)) {
                        values.put(key, row.getString(key));
                    }
                }
                db.insert(table, null, values);
            }
        } catch (JSONException e) {
            // rows that can't be read are left out; the campaign itself is kept
        }
    }

    private static long campaignId(SQLiteDatabase db, String serverId) {
        if (serverId == null) {
            return -1;
        }
        try (Cursor cursor = db.query("campaign", new String[]{"id"}, "server_id = ?", new String[]{serverId}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }
}
