package com.calravik.retail.android.internal.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.contract.TimedStorage;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * The notifications (notification_sent) and geotriggers (geotrigger_sent) the SDK has sent, with
 * the time each was opened or handled. Each table keeps the rows of the last MAX_AGE_DAYS, and
 * at most MAX_ROWS of them.
 */
public class SentNotificationTable implements TimedStorage {
    static final int MAX_AGE_DAYS = 30;
    static final int MAX_ROWS = 500;

    public static final String[] COLUMNS = {"id", "campaign_id", "region_id", "match_id", "message", "data", "region_type",
            "trigger", "date_sent", "date_opened"};
    public static final String[] NOTIFICATION_COLUMNS = COLUMNS;
    /** A geotrigger has a name where a notification has a message. */
    public static final String[] GEOTRIGGER_COLUMNS = {"id", "campaign_id", "region_id", "match_id", "name", "data",
            "region_type", "trigger", "date_sent", "date_opened"};

    public final DatabaseConnection dbHelper;
    public final DatabaseConnection helper;
    public final DatabaseConnection databaseHelper;

    /** Reads a row of either table, in the column order of COLUMNS or GEOTRIGGER_COLUMNS. */
    public static class RowMapper implements CursorList.Mapper<SentNotification> {
        @Override
        public SentNotification map(String[] columns, Cursor cursor) {
            long opened = cursor.isNull(9) ? -1L : cursor.getLong(9);
            return new SentNotification(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getLong(8), opened);
        }
    }

    public static class SentNotificationMapper extends RowMapper {
    }

    public static class SentGeotriggerMapper extends RowMapper {
    }

    public SentNotificationTable(DatabaseConnection dbHelper) {
        this.dbHelper = dbHelper;
        this.helper = dbHelper;
        this.databaseHelper = dbHelper;
        String common = "id INTEGER PRIMARY KEY AUTOINCREMENT, campaign_id varchar(32), region_id varchar(255), "
                + "match_id varchar(64), %s, data varchar(255), geofence_latitude real, geofence_longitude real, "
                + "match_range integer, region_type varchar(16), trigger varchar(16), dwelling_minutes integer, "
                + "trigger_properties text, date_sent integer NOT NULL, date_opened integer, match_payload text";
        TableDefinition.register(dbHelper, new TableDefinition("SentNotification", "notification_sent",
                "CREATE TABLE IF NOT EXISTS notification_sent (" + String.format(common, "message varchar(255), handler_type varchar(32)") + ")", 30));
        TableDefinition.register(dbHelper, new TableDefinition("SentGeotrigger", "geotrigger_sent",
                "CREATE TABLE IF NOT EXISTS geotrigger_sent (" + String.format(common, "name varchar(255)") + ")", 30));
    }

    /** A map as a JSON object, as the sent rows keep trigger properties and match payloads. */
    public static String toJson(Map<String, String> map) {
        return map == null ? null : new JSONObject(map).toString();
    }

    /** Drops the table's rows older than MAX_AGE_DAYS, and all but the newest MAX_ROWS. */
    public void pruneTable(SQLiteDatabase db, String table) {
        long oldest = System.currentTimeMillis() - MAX_AGE_DAYS * 86400000L;
        db.delete(table, "date_sent < ?", new String[]{String.valueOf(oldest)});
        db.execSQL("DELETE FROM " + table + " WHERE id NOT IN (SELECT id FROM " + table + " ORDER BY date_sent DESC, id DESC LIMIT ?)",
                new Object[]{MAX_ROWS});
    }

    /** The latest sent notification of the match. */
    public Option<SentNotification> findSent(String matchId) {
        try (Cursor cursor = dbHelper.getDatabase().query("notification_sent", COLUMNS, "match_id = ?", new String[]{matchId},
                null, null, "id DESC", "1")) {
            ArrayList<SentNotification> rows = new CursorList(COLUMNS, cursor).map(new RowMapper());
            return rows.isEmpty() ? None.<SentNotification>getInstance() : new Some<>(rows.get(0));
        }
    }

    public void setDateOpened(String table, String matchId, long time) {
        dbHelper.getDatabase().execSQL("UPDATE " + table + " SET date_opened = ? WHERE match_id = ?", new Object[]{time, matchId});
    }

    public void clearTable(String table) {
        dbHelper.getDatabase().delete(table, null, null);
    }
}
