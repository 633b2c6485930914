/*
 * Answers five internal actions. One lists the nearest notifications, which happens asynchronously
 * through a location request and NearestNotificationsListener. Two list the sent notifications or
 * sent geotriggers, which are read synchronously from their tables. Two clear one of those tables.
 * Every list reply is broadcast only to this app, as a Parcelable list on the matching response
 * action.
 */
package com.calravik.retail.android.internal.background;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcelable;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.data.BeaconStore;
import com.calravik.retail.android.internal.data.Repository;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.IntentHandler;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.storage.CursorList;
import com.calravik.retail.android.internal.storage.NotificationStore;
import com.calravik.retail.android.internal.storage.SentNotificationTable;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.NotificationBuilder;
import com.calravik.retail.android.internal.support.NotificationFormatter;
import com.calravik.retail.android.internal.util.None;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class TriggerInformationHandler implements IntentHandler {
    public final NotificationStore locationStore;
    public final SettingsStore triggerProvider;
    public final Repository databaseHelper;
    public final NotificationFormatter notificationFormatter;
    public final LocationRequester locationManager;
    public final BeaconStore triggerStore;
    public final Context context;

    public TriggerInformationHandler(Context context, NotificationStore locationStore, SettingsStore triggerProvider, NotificationFormatter notificationFormatter, NotificationBuilder notificationBuilder, Repository databaseHelper, LocationRequester locationManager, BeaconStore triggerStore, Logger logger) {
        this.context = context;
        this.locationStore = locationStore;
        this.triggerProvider = triggerProvider;
        this.notificationFormatter = notificationFormatter;
        this.databaseHelper = databaseHelper;
        this.locationManager = locationManager;
        this.triggerStore = triggerStore;
    }

    /**
     * Each event is converted in input order and appended to result. Events flagged as geotriggers
     * use the Geotrigger parser. All other events go through the formatter's factory with the
     * given icon and colour.
     */
    public static void addNotifications(TriggerInformationHandler handler, Collection<GeofenceEvent> geofenceEvents, Collection<Parcelable> result, int icon, int color) {
        for (GeofenceEvent event : geofenceEvents) {
            Parcelable item;
            if (event.geotrigger) {
                item = Geotrigger.PARSER.convert(event, null);
            } else {
                item = ((FilterableNotification.FilterableNotificationFactory) handler.notificationFormatter).convert(event, null, icon, color);
            }
            result.add(item);
        }
    }

    /**
     * setPackage limits delivery to receivers in this app. Listeners read the list from the
     * "value" extra.
     */
    public final void broadcastList(ArrayList<? extends Parcelable> result, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putParcelableArrayListExtra("value", result);
        context.sendBroadcast(intent);
    }

    @Override
    public Collection<String> getActions() {
        // handleIntent has one branch for each of these actions. Any other action falls through
        // every branch and does nothing.
        return Arrays.asList(
                "com.calravik.internal.list_nearest_notifications",
                "com.calravik.internal.list_sent_notifications",
                "com.calravik.internal.list_sent_geotriggers",
                "com.calravik.internal.clear_sent_notifications",
                "com.calravik.internal.clear_sent_geotriggers"
        );
    }

    @Override
    public void handleIntent(Intent intent, IntentCallback tracker) {
        String action = intent.getAction();
        if ("com.calravik.internal.list_nearest_notifications".equals(action)) {
            // Get the nearest notifications for the current lat long.
            tracker.begin("BasicTriggerInformation");
            // This returns at once, and the reply is broadcast later from the location callback.
            // None is passed as the second argument.
            locationManager.requestLocation(new NearestNotificationsListener(this, tracker), None.getInstance());
        } else if ("com.calravik.internal.list_sent_notifications".equals(action)) {
            SQLiteDatabase db = ((SentNotificationTable) databaseHelper).helper.getDatabase();
            ArrayList result;
            try {
                String[] columns = SentNotificationTable.NOTIFICATION_COLUMNS;
                // Every row is read, with no filter, ordered ascending by date_sent.
                // Try-with-resources closes the cursor even if mapping throws.
                try (Cursor cursor = db.query("notification_sent",
                        columns, null, null, null, null, "date_sent")) {
                    result = new CursorList(columns, cursor).map(new SentNotificationTable.SentNotificationMapper());
                }
            } catch (Exception e) {
                // Any failure while querying or mapping gives an empty list, and a response is
                // still broadcast.
                result = new ArrayList<>(0);
            }
            broadcastList(result, "com.calravik.internal.list_sent_notifications_response");
        } else if ("com.calravik.internal.list_sent_geotriggers".equals(action)) {
            SQLiteDatabase db = ((SentNotificationTable) databaseHelper).helper.getDatabase();
            ArrayList result;
            try {
                String[] columns = SentNotificationTable.GEOTRIGGER_COLUMNS;
                // This mirrors the sent-notification branch, but uses the geotrigger table, its
                // columns and its mapper.
                try (Cursor cursor = db.query("geotrigger_sent",
                        columns, null, null, null, null, "date_sent")) {
                    result = new CursorList(columns, cursor).map(new SentNotificationTable.SentGeotriggerMapper());
                }
            } catch (Exception e) {
                result = new ArrayList<>(0);
            }
            broadcastList(result, "com.calravik.internal.list_sent_geotriggers_response");
        } else if ("com.calravik.internal.clear_sent_notifications".equals(action)) {
            ((SentNotificationTable)databaseHelper).clearTable("notification_sent");
        } else if ("com.calravik.internal.clear_sent_geotriggers".equals(action)) {
            ((SentNotificationTable)databaseHelper).clearTable("geotrigger_sent");
        }
    }
}
