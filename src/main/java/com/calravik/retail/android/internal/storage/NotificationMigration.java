package com.calravik.retail.android.internal.storage;

import android.database.sqlite.SQLiteDatabase;

/**
 * Creates the notification table, the regions the match queries read. A database from before
 * this schema loses its regions and its geohash versions, so that the next data update loads
 * every area again.
 */
public class NotificationMigration extends TableDefinition {
    public NotificationMigration() {
        super("NotificationDao", "notification",
                "CREATE TABLE IF NOT EXISTS notification (id INTEGER NOT NULL PRIMARY KEY, campaignid integer(6) NOT NULL, "
                        + "geofence_id varchar(255), geohash varchar(16), region_label varchar(255), latitude real, longitude real, match_range integer, "
                        + "match_range_lat real, match_range_long real, beacon_uuid varchar(36), beacon_major_id integer, "
                        + "beacon_minor_id integer, is_polygon integer(1), is_external_region integer(1), offered integer(1), "
                        + "opening_hours_mon varchar(255), opening_hours_tue varchar(255), opening_hours_wed varchar(255), "
                        + "opening_hours_thu varchar(255), opening_hours_fri varchar(255), opening_hours_sat varchar(255), "
                        + "opening_hours_sun varchar(255), cooldown_seconds integer, FOREIGN KEY(campaignid) REFERENCES campaign(id) ON DELETE Cascade)",
                NotificationTable.TABLE_VERSION);
    }

    @Override
    public void upgrade(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < version) {
            db.execSQL("DROP TABLE IF EXISTS notification");
            db.execSQL("DELETE FROM geohash");
        }
        create(db);
    }
}
