package com.calravik.retail.android.internal.storage;

import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.platform.Clock;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import android.database.Cursor;

/**
 * The notification_dwelling table (notification_id, expires in seconds, region_type code): a
 * notification waiting out its dwell time, due once expires has passed. It also records the
 * notifications delivered, which the state store blocks until the device leaves.
 */
public abstract class DwellingTable extends GeofenceDao {
    public final DatabaseConnection databaseHelper;

    DwellingTable(Clock clock, DatabaseConnection databaseHelper) {
        super(clock, databaseHelper);
        this.databaseHelper = databaseHelper;
        TableDefinition.register(databaseHelper, new TableDefinition("Dwelling", "notification_dwelling",
                "CREATE TABLE IF NOT EXISTS notification_dwelling (notification_id varchar(255) NOT NULL, expires integer NOT NULL, "
                        + "region_type integer(1) NOT NULL)", 30));
    }

    /** Records a delivered notification, so that it is not offered again while inside. */
    public void store(String notificationId, RegionType type) {
        addId(databaseHelper.getDatabase(), "sent", notificationId, type);
    }

    /** The selection of the type's rows; the code is the enum's own number. */
    public String selectionFor(RegionType type) {
        return "region_type = " + type.code;
    }

    /** The stored ids of the type; with a date, only those whose dwell time has passed by then. */
    public Set<String> getIds(Date date, RegionType type) {
        String selection = selectionFor(type);
        String[] args = null;
        if (date != null) {
            selection += " AND expires <= ?";
            args = new String[]{String.valueOf(date.getTime() / 1000L)};
        }
        Set<String> ids = new HashSet<>();
        try (Cursor cursor = databaseHelper.getDatabase().query("notification_dwelling", new String[]{"notification_id"},
                selection, args, null, null, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }
}
