/*
 * Builds a report of the last finished match run and hands it to a listener. execute() reads the
 * nearest notification_status rows flagged 0, which MatchRunState.finishMatchRun leaves behind for
 * each region type. For each row it looks up one matching notification_sent row and writes its
 * send time into the status. It then passes those statuses and several stored preference values to
 * the listener. If no rows exist, it sends a single reason instead, chosen from preference flags
 * in a fixed order.
 */
package com.calravik.retail.android.internal.background;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.ConsoleFragment;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.common.DateFormats;
import com.calravik.retail.android.internal.model.NotificationStatus;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.StatusReason;
import com.calravik.retail.android.internal.report.MatchRunResult;
import com.calravik.retail.android.internal.storage.CursorList;
import com.calravik.retail.android.internal.storage.NotificationStore;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.calravik.retail.android.internal.storage.SentNotificationTable;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reports the latest notification statuses of the match runs to the listener.
 */
public class MatchRunReporter implements DatabaseOperation {
    /**
     * The amount of logged entries that will be reported.
     */
    private static final int AMOUNT_OF_ENTRIES = 20;
    /**
     * state.storage must be a NotificationStore, state.repository a SentNotificationTable and
     * state.preferences a PreferenceStore, because execute() casts to each and throws
     * ClassCastException otherwise.
     */
    public final MatchRunState state;
    /**
     * Must be a ConsoleFragment.NativeFragment.MatchRunCallback, because execute() casts it before
     * reporting.
     */
    public final MatchRunState.Listener listener;

    /**
     * Stores both references without checks; a wrong type or a null only shows up when execute()
     * casts or dereferences them.
     */
    public MatchRunReporter(MatchRunState state, MatchRunState.Listener listener) {
        this.state = state;
        this.listener = listener;
    }

    @Override
    public void execute() {
        NotificationStore notificationStore = (NotificationStore) state.storage;
        Option<List<NotificationStatus>> notificationStatusOption;
        // The limit is bound as the string "20", and the rows come nearest first by stored
        // distance, which finishMatchRun recomputes for beacon rows.
        try (Cursor cursor = notificationStore.dbHelper.getDatabase()
                .rawQuery("SELECT * FROM notification_status where is_latest_match_run = 0 order by distance  asc limit ?",
                        new String[]{Integer.toString(AMOUNT_OF_ENTRIES)})) {
            // The capacity equals the query limit, so the list never grows past its initial size.
            List<NotificationStatus> statuses = new ArrayList<>(AMOUNT_OF_ENTRIES);
            while (cursor.moveToNext()) {
                statuses.add(notificationStore.fromCursor(cursor));
            }
            // An empty result becomes None, which sends control to the reason branch below rather
            // than reporting an empty list.
            notificationStatusOption = statuses.isEmpty() ? None.getInstance() : new Some<>(statuses);
        }
        // When statuses exist, each one gets its lastNotificationTime filled in. The listener then
        // receives the list, the last location, the last match run time for GEOFENCE, BEACON and
        // EXTERNAL, and the full and quick data update dates.
        if (!notificationStatusOption.isEmpty()) {
            for (NotificationStatus status : notificationStatusOption.get()) {
                Option<SentNotification> sentNotificationOption;
                // The database handle is fetched again for every status rather than once before
                // the loop.
                SQLiteDatabase database = ((SentNotificationTable) state.repository).dbHelper.getDatabase();
                String[] columns = SentNotificationTable.COLUMNS;
                // Without a region id the query uses "is null", because "region_id = ?" never
                // matches a NULL column in SQL.
                boolean hasRegionId = !status.regionId.isEmpty();
                // The limit of "1" keeps only one row, and with no ORDER BY the query itself does
                // not decide which row that is when several match.
                try (Cursor cursor = database.query("notification_sent", columns,
                        hasRegionId ? "region_id = ? and campaign_id = ? " : "region_id is null and campaign_id = ? ",
                        hasRegionId ? new String[]{status.regionId.getOrElse(null), status.campaignId}
                                : new String[]{status.campaignId}, null, null, null, "1")) {
                    // CursorList maps the rows through RowMapper into a raw list, so the element
                    // must be cast to SentNotification below.
                    ArrayList<?> sentNotifications = new CursorList(columns, cursor)
                            .map(new SentNotificationTable.RowMapper());
                    if (sentNotifications.isEmpty()) {
                        sentNotificationOption = None.getInstance();
                    } else {
                        sentNotificationOption = new Some<>((SentNotification) sentNotifications.get(0));
                    }
                }
                Option<Date> lastNotificationDate;
                if (sentNotificationOption.isEmpty()) {
                    lastNotificationDate = None.getInstance();
                } else {
                    // The Date constructor treats the value as milliseconds since the epoch.
                    long result = sentNotificationOption.get().getDateSent();
                    Date resultDate = new Date(result);
                    lastNotificationDate = new Some<>(resultDate);
                }
                SimpleDateFormat fmt = DateFormats.create("HH:mm:ss");
                // A status whose campaign and region were never sent gets an empty string instead
                // of a time.
                status.lastNotificationTime = lastNotificationDate.isEmpty() ? "" : fmt.format(lastNotificationDate.get());
            }
            ((ConsoleFragment.NativeFragment.MatchRunCallback) listener).onMatchRunResult(new MatchRunResult(
                    notificationStatusOption,
                    ((PreferenceStore)state.preferences).getLastLocation(),
                    ((PreferenceStore)state.preferences).getLastMatchRun(RegionType.GEOFENCE),
                    ((PreferenceStore)state.preferences).getLastMatchRun(RegionType.BEACON),
                    ((PreferenceStore)state.preferences).getLastMatchRun(RegionType.EXTERNAL),
                    ((PreferenceStore)state.preferences).getDate("PLOT_LAST_FULL_DATA_UPDATE"),
                    ((PreferenceStore)state.preferences).getDate("PLOT_LAST_QUICK_DATA_UPDATE")));
        } else {
            // Without recorded statuses, report why the match run produced none
            String reason;
            // The checks run in a fixed order and the first true one wins. A missing debug flag
            // counts as enabled because of getOrElse(true).
            if (!((PreferenceStore)state.preferences).getBoolean("PLOT_DEBUG_ENABLED").getOrElse(true))
                reason = StatusReason.DEBUG_MODE_OFF.description;
            else if (((PreferenceStore)state.preferences).getString("PLOT_PUBLIC_KEY").isEmpty()) {
                // This is reached only when the debug flag is true or unset, so a missing key is
                // reported ahead of any location failure.
                reason = StatusReason.PUBLIC_TOKEN_NOT_SET.description;
            } else if (((PreferenceStore)state.preferences).getBoolean("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION_PERMISSION").getOrElse(false)) {
                // This flag is written by MatchRunState.setPermissionFailed; when it is unset,
                // getOrElse(false) treats it as not failed.
                reason = StatusReason.NO_LOCATION_PERMISSION.description;
            } else if (((PreferenceStore)state.preferences).getBoolean("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION").getOrElse(false)) {
                // This flag is written by MatchRunState.setLocationFailed and is checked only
                // after the permission flag.
                reason = StatusReason.NO_LOCATION_DETERMINED.description;
            } else {
                // This is the fallback when every flag above is false or unset.
                reason = StatusReason.NOTIFICATIONS_NOT_LOADED_YET.description;
            }
            ((ConsoleFragment.NativeFragment.MatchRunCallback) listener).onMatchRunResult(new MatchRunResult(
                    reason,
                    ((PreferenceStore)state.preferences).getLastLocation(),
                    ((PreferenceStore)state.preferences).getLastMatchRun(RegionType.GEOFENCE),
                    ((PreferenceStore)state.preferences).getLastMatchRun(RegionType.BEACON),
                    ((PreferenceStore)state.preferences).getLastMatchRun(RegionType.EXTERNAL),
                    ((PreferenceStore)state.preferences).getDate("PLOT_LAST_FULL_DATA_UPDATE"),
                    ((PreferenceStore)state.preferences).getDate("PLOT_LAST_QUICK_DATA_UPDATE")));
        }
    }
}
