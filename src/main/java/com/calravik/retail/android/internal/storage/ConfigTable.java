package com.calravik.retail.android.internal.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.contract.SettingsStore;

import java.util.List;

/**
 * Writes the server's campaigns and regions, one geohash area at a time: the geohash table keeps
 * each area's version, and an area sent again replaces its regions. A full update replaces
 * everything held. The update may arrive twice (a push is checked, then applied); writing it
 * again gives the same rows.
 */
public class ConfigTable implements BeaconParser2 {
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
     * "campaign_server_id" naming the campaign) and the campaigns they use (campaign columns,
     * keyed by server_id). Regions whose campaign is not among them are skipped.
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
            long id = campaignId(db, campaign.getAsString("server_id"));
            if (id < 0) {
                db.insert("campaign", null, values);
            } else {
                // an update keeps the row, so that its properties and other regions stay
                db.update("campaign", values, "id = ?", new String[]{String.valueOf(id)});
            }
        }
        for (ContentValues region : regions) {
            ContentValues values = new ContentValues(region);
            long campaignId = campaignId(db, values.getAsString("campaign_server_id"));
            values.remove("campaign_server_id");
            if (campaignId >= 0) {
                values.put("campaignid", campaignId);
                values.put("geohash", geohash);
                db.insert("notification", null, values);
            }
        }
        // Campaigns left without a region in any area are gone from the server's answer.
        db.execSQL("DELETE FROM campaign WHERE id NOT IN (SELECT campaignid FROM notification)");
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
