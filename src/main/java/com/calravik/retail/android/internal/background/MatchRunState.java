/*
 * Holds the collaborators for region matching and records the outcome of each match run in the
 * notification_status table. During a run, handleGeofenceTransition filters events through
 * shouldNotify and picks a reason, and recordEvent inserts one row per event with its distance.
 * finishMatchRun then rotates the rows for one region type. It deletes the previous finished rows,
 * turns the rows still flagged 1 into finished rows flagged 0, recomputes beacon distances from
 * the newest location and trims recentLocations. MatchRunReporter later reads those finished rows
 * and the failure flags stored here. Every method that writes to the database or preferences casts
 * storage to NotificationStore or preferences to PreferenceStore.
 */
package com.calravik.retail.android.internal.background;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.app.NotificationManagerCompat;

import com.calravik.retail.android.internal.common.Conversions;
import com.calravik.retail.android.internal.common.Preconditions;
import com.calravik.retail.android.internal.intents.Dispatcher;
import com.calravik.retail.android.internal.data.BeaconStore;
import com.calravik.retail.android.internal.data.Config;
import com.calravik.retail.android.internal.data.Repository;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.data.Storage;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.LocationUpdate;
import com.calravik.retail.android.internal.model.NotificationStatus;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.StatusReason;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.storage.NotificationStore;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Keeps track of the current state of the region matching process, also known
 * as "match runs".
 */
public class MatchRunState implements ServiceHook {
    /**
     * This flag gates finishMatchRun, clearLatestMatchRun, the two failure setters and
     * shouldNotify, but not recordEvent or updateReason.
     */
    public final boolean enabled;
    public final Storage storage;
    public final SettingsStore preferences;
    public final Config config;
    public final Repository repository;
    public final Clock clock;
    public final Dispatcher scheduler;
    public final BeaconStore regionStore;
    /**
     * Context is the only constructor argument that is not null-checked; recordEvent and
     * updateReason call it to query notification permission.
     */
    public final Context context;
    /**
     * The newest fix is the last element. finishMatchRun reads that element, removes one element
     * while more than one remains, and stores the first element.
     */
    public LinkedList<LocationFix> recentLocations;

    /**
     * This marker interface has no methods; MatchRunReporter casts it to the concrete callback
     * before reporting.
     */
    public interface Listener {
    }

    public MatchRunState(Storage storage, SettingsStore preferences, Config config, Repository repository,
                         Clock clock, Dispatcher scheduler, Context context,
                         BeaconStore regionStore, boolean enabled) {
        Preconditions.checkNotNull(storage);
        Preconditions.checkNotNull(preferences);
        Preconditions.checkNotNull(config);
        Preconditions.checkNotNull(repository);
        Preconditions.checkNotNull(clock);
        Preconditions.checkNotNull(scheduler);
        Preconditions.checkNotNull(regionStore);
        this.enabled = enabled;
        this.storage = storage;
        this.preferences = preferences;
        this.config = config;
        this.repository = repository;
        this.clock = clock;
        this.scheduler = scheduler;
        this.regionStore = regionStore;
        this.context = context;
        recentLocations = new LinkedList<>();
    }

    /**
     * Add a transition result for the latest match run.
     */
    public final void recordEvent(GeofenceEvent event, String reason, LocationFix location) {
        // NaN marks an unknown distance, used when the event has no defined center or no location
        // was given.
        double distance = Double.NaN;
        if (event.center != null && event.center.isDefined() && location != null) {
            distance = Conversions.distance(location, event.center);
        }
        // When notifications are disabled, the given reason is replaced, so the stored row always
        // explains the missing permission instead.
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            ((NotificationStore) storage).insert(new NotificationStatus(event, distance, reason));
        } else {
            ((NotificationStore) storage).insert(new NotificationStatus(event, distance, StatusReason.NO_NOTIFICATION_PERMISSIONS.description));
        }
    }

    /**
     * Clean up all previous match runs
     */
    public void finishMatchRun(RegionType regionType) {
        if (enabled) {
            ((PreferenceStore) preferences).putDate("PLOT_LAST_MATCH_RUN_REGION_" + regionType.key, clock.utcCalendar().getTime());
            // Deleting the old finished rows must come before the flag update; otherwise the rows
            // just finished would be deleted too.
            SQLiteDatabase database = ((NotificationStore) storage).dbHelper.getDatabase();
            database.execSQL("DELETE FROM notification_status where is_latest_match_run = 0 and type=? ", new Object[]{regionType.key});
            database.execSQL("UPDATE notification_status set is_latest_match_run = 0 where is_latest_match_run = 1 and type=? ", new Object[]{regionType.key});

            Option<LocationFix> locationUpdateOption;
            // The most recent fix is the last element, e.g. the list [A, B, C] yields C.
            if (!recentLocations.isEmpty()) {
                locationUpdateOption = new Some<>(recentLocations.getLast());
            } else {
                locationUpdateOption = None.getInstance();
            }

            if (!locationUpdateOption.isEmpty()) {
                NotificationStore notificationStore = (NotificationStore) storage;
                ArrayList<NotificationStatus> beaconStatuses = new ArrayList<>();
                // This query always selects type "beacon", whatever regionType was passed, so
                // finished beacon rows get new distances on every finish.
                try (Cursor cursor = notificationStore.dbHelper.getDatabase()
                        .rawQuery("SELECT * FROM notification_status where is_latest_match_run = 0 and type= ?",
                                new String[]{"beacon"})) {
                    while (cursor.moveToNext()) {
                        beaconStatuses.add(notificationStore.fromCursor(cursor));
                    }
                }
                // Store the distance of each beacon to the most recent location
                for (NotificationStatus status : beaconStatuses) {
                    // Each beacon's stored coordinates are wrapped as a center and measured
                    // against the newest fix.
                    double distanceToBeacon = Conversions.distance(locationUpdateOption.get(), new Some<>(new LocationUpdate(status.latitude, status.longitude)));
                    // The int cast drops the fraction, so 12.9 is stored as 12, and Java turns NaN
                    // into 0.
                    String beaconPlotId = status.id;
                    ((NotificationStore) storage).dbHelper.getDatabase().execSQL("UPDATE notification_status set distance = ? where id = ?", new Object[]{(int) distanceToBeacon, beaconPlotId});
                }
            }
            // The list shrinks by one per finish but keeps at least one fix. For example, [A, B,
            // C] becomes [A, B], and [A] stays unchanged.
            if (recentLocations.size() > 1) {
                recentLocations.removeLast();
            }
            // The oldest remaining fix is saved as "latitude:longitude:accuracy".
            if (recentLocations.isEmpty() == false) {
                LocationFix firstLocation = recentLocations.getFirst();
                ((PreferenceStore) preferences).putString("PLOT_LAST_LOCATION_ACQUIRED",
                        firstLocation.latitude + ":" + firstLocation.longitude + ":" + firstLocation.accuracy);
            }
        }
    }

    /**
     * This removes only rows still flagged 1, which are the unfinished run for this type; finished
     * rows flagged 0 stay for the reporter.
     */
    public void clearLatestMatchRun(RegionType regionType) {
        if (enabled) {
            ((NotificationStore) storage).dbHelper.getDatabase().execSQL("DELETE FROM notification_status where is_latest_match_run = 1 and type=?", new Object[]{regionType.key});
        }
    }

    /**
     * Ignored events are dropped, and an inaccurate location records INACCURATE_LOCATION.
     * Otherwise one of four reasons is picked from locationUpToDate and entered, e.g. true and
     * false give EXIT_STILL_IN_GEOFENCE. Each path records only when shouldNotify passes.
     */
    public void handleGeofenceTransition(GeofenceEvent matchingEvent, boolean locationUpToDate, boolean entered, boolean locationAccurate,
                                         LocationFix location, RegionType regionType) {
        if (matchingEvent.ignored) {
            return;
        }
        // location inaccuracy
        else if (!locationAccurate) {
            if (shouldNotify(matchingEvent)) {
                recordEvent(matchingEvent, StatusReason.INACCURATE_LOCATION.description, location);
            }
        } else {
            if (shouldNotify(matchingEvent)) {
                if (locationUpToDate && entered) {
                    recordEvent(matchingEvent, StatusReason.ENTER_STILL_IN_GEOFENCE.describe(regionType), location);
                } else if (locationUpToDate && !entered) {
                    recordEvent(matchingEvent, StatusReason.EXIT_STILL_IN_GEOFENCE.describe(regionType), location);
                } else if (entered) {
                    recordEvent(matchingEvent, StatusReason.ENTER_NOT_IN_GEOFENCE.describe(regionType), location);
                } else {
                    recordEvent(matchingEvent, StatusReason.EXIT_NOT_IN_GEOFENCE.describe(regionType), location);
                }
            }
        }
    }

    /**
     * Stores whether the match run failed because no location was determined.
     */
    public void setLocationFailed(boolean failed) {
        // The value is stored as the string "true" or "false" and is read back by MatchRunReporter
        // through getBoolean.
        if (enabled) {
            ((PreferenceStore) preferences).putString("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION", failed ? "true" : "false");
        }
    }

    public final void updateReason(String id, String reason) {
        // Without notification permission nothing is updated, so the NO_NOTIFICATION_PERMISSIONS
        // reason written by recordEvent is kept. Only rows of the unfinished run flagged 1 change.
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            ((NotificationStore) storage).dbHelper.getDatabase().execSQL("UPDATE notification_status set reason = ? where is_latest_match_run = 1 and id = ?", new String[]{reason, id});
        }
    }

    public final boolean shouldNotify(GeofenceEvent event) {
        // Either exclusion flag alone blocks recording, and nothing is recorded while the state is
        // disabled.
        return enabled && !(event.excludedFromStatus || event.excludedFromReport);
    }

    public void setPermissionFailed(boolean failed) {
        // This is the permission counterpart of setLocationFailed; MatchRunReporter checks it
        // before the location flag.
        if (enabled) {
            ((PreferenceStore) preferences).putString("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION_PERMISSION", failed ? "true" : "false");
        }
    }
}
