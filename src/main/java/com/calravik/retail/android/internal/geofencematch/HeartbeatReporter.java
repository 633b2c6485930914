/*
 * Sends a "heartbeat" event whenever a trigger is entered or exited and none has been saved for
 * the current calendar day. sendHeartbeatIfNeeded compares the stored last heartbeat date with the
 * clock's current day. When they differ, or nothing is stored, requestSnapshot registers a
 * listener with the location accuracy provider. buildSnapshot turns the permission it receives
 * into a map of notification opt-in, location status, app standby bucket and precise-accuracy
 * flag. The event is recorded and the date saved only inside that callback, so until it runs each
 * trigger repeats the request.
 */
package com.calravik.retail.android.internal.geofencematch;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.calravik.retail.android.internal.background.EventManager;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.location.LocationAccuracy;
import com.calravik.retail.android.internal.location.LocationAccuracyProvider;
import com.calravik.retail.android.internal.location.LocationPermission;
import com.calravik.retail.android.internal.location.TriggerListener;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;
import com.calravik.retail.android.internal.common.Callback;

import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class HeartbeatReporter implements TriggerListener {

    public final EventManager eventSender;
    public final Clock clock;
    public final NotificationManagerCompat notificationManager;
    public final SettingsStore preferences;
    public final LocationAccuracyProvider snapshotRequester;
    public final Context context;

    public HeartbeatReporter(final EventManager eventSender, final Clock clock, final NotificationManagerCompat notificationManager, final SettingsStore preferences, final LocationAccuracyProvider snapshotRequester, Context context) {
        this.eventSender = eventSender;
        this.clock = clock;
        this.notificationManager = notificationManager;
        this.preferences = preferences;
        this.snapshotRequester = snapshotRequester;
        this.context = context;
    }

    @Override
    public void onEnter(final IntentCallback logger, final Option<Trigger> trigger) {
        sendHeartbeatIfNeeded();
    }

    @Override
    public void onExit(final IntentCallback logger, final Option<Trigger> trigger) {
        sendHeartbeatIfNeeded();
    }

    public final void sendHeartbeatIfNeeded() {
        boolean needNewHeartbeat;

        // preferences must be a PreferenceStore at runtime, since it is cast here and again in the
        // callback; a missing date means no heartbeat was ever saved.
        final Option<Date> lastHeartbeatDate = ((PreferenceStore) preferences).getDate("PLOT_LAST_HEARTBEAT_DATE");

        if (lastHeartbeatDate.isEmpty()) {
            needNewHeartbeat = true;
        } else {
            Date lastHeartbeat = lastHeartbeatDate.get();
            Calendar now = clock.utcCalendar();
            // The saved date is read in the time zone of the clock's calendar, so both days are
            // compared in the same zone.
            Calendar savedDate = Calendar.getInstance(now.getTimeZone());
            savedDate.setTime(lastHeartbeat);

            // Both year and day of year must match; e.g. day 1 of one year and day 1 of the next
            // differ by year, so a new heartbeat is due.
            needNewHeartbeat = !(savedDate.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                    savedDate.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR));
        }

        if (needNewHeartbeat) {
            requestSnapshot(new Callback<HashMap<String, String>>() {
                @Override
                public void onResult(HashMap<String, String> data) {
                    // Recording before saving the date means the day is marked done only after the
                    // event was handed to the event manager.
                    eventSender.recordEvent("heartbeat", new Date(), data);
                    PreferenceStore store = (PreferenceStore) preferences;
                    store.putString("PLOT_LAST_HEARTBEAT_DATE", store.dateFormat.format(new Date()));
                }
            });
        }
    }

    public final void requestSnapshot(final Callback<HashMap<String, String>> callback) {
        // The snapshot is built only when the provider calls back with a location permission, so
        // the heartbeat is sent asynchronously.
        Callback<LocationPermission> permissionCallback = locationPermission -> HeartbeatReporter.this.buildSnapshot(callback, locationPermission);
        snapshotRequester.addListener(permissionCallback);
    }

    private void buildSnapshot(Callback<HashMap<String, String>> callback, LocationPermission locationPermission) {
        HashMap<String, String> snapshot = new HashMap<>();

        Option<Boolean> areNotificationsEnabled;
        try {
            // Any exception from the notification check becomes None, which is reported as
            // "undefined" instead of failing the snapshot.
            areNotificationsEnabled = new Some(notificationManager.areNotificationsEnabled());
        } catch(Exception e) {
            areNotificationsEnabled = None.getInstance();
        }

        snapshot.put("notification_optin", areNotificationsEnabled.isEmpty() ? "undefined" : (areNotificationsEnabled.get() ? "yes" : "no"));
        snapshot.put("location_optin", locationPermission.mode.status);

        // Stays -1 on SDK levels below 28, or when the reflective call throws one of the three
        // caught exceptions.
        int appStandbyBucket = -1;
        if (Build.VERSION.SDK_INT >= 28) {
            UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            try {
                // getAppStandbyBucket is looked up and invoked by reflection, and its boxed result
                // is cast to int.
                appStandbyBucket = (int) UsageStatsManager.class.getDeclaredMethod("getAppStandbyBucket").invoke(usageStats);
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }

        snapshot.put("app_current_bucket", String.valueOf(appStandbyBucket));
        // Tells whether the user has allowed precise location
        snapshot.put("full_accuracy", locationPermission.accuracy == LocationAccuracy.PRECISE?"yes":"no");

        // Once this method completes, the map holds exactly four keys: notification_optin,
        // location_optin, app_current_bucket and full_accuracy.
        callback.onResult(snapshot);
    }
}
