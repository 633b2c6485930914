/*
 * Decides when the next fallback location request should fire and schedules it as an alarm. After
 * each result, deliverResult starts from a default delay that depends on charging. It may replace
 * that delay using the distance to the nearest unoffered notification divided by recent average
 * speed. It then raises the delay to at least the shortest remaining cooldown of nearby
 * notifications and clamps it between the settings' interval and timeout. When the scheduled
 * broadcast fires, handleIntent passes it to the registered LocationToken. Most of the state is
 * read from the FallbackSettings reached through updateListener.
 */
package com.calravik.retail.android.internal.fallback;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.net.Uri;

import com.calravik.retail.android.Plot;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.background.IntentContext;
import com.calravik.retail.android.internal.background.NotificationsLoader.LoadedListener;
import com.calravik.retail.android.internal.background.UpdateListener;
import com.calravik.retail.android.internal.common.Conversions;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.common.Preconditions;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.IntentHandler;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.location.LocationDelivery;
import com.calravik.retail.android.internal.location.LocationToken;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.LocationUpdate;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.platform.ContextHolder;
import com.calravik.retail.android.internal.storage.DatabaseConnection;
import com.calravik.retail.android.internal.storage.LocationHistoryDao;
import com.calravik.retail.android.internal.storage.NotificationMatchStore;
import com.calravik.retail.android.internal.storage.RegionIdStore;
import com.calravik.retail.android.internal.storage.CooldownTable;
import com.calravik.retail.android.internal.geofencematch.FallbackSettings;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class LocationScheduler implements LocationDelivery, IntentHandler {
    public final Clock clock;
    public final SettingsStore preferences;
    public final AlarmScheduler alarmScheduler;
    public final ContextHolder contextWrapper;
    public final UpdateListener updateListener;
    public final Context context;
    public final IntentContext jobRunner;
    /**
     * Set by registerToken. handleIntent dereferences it, so a token must be registered before the
     * first scheduled-location-update broadcast arrives.
     */
    public LocationToken token;

    public LocationScheduler(Clock clock, SettingsStore preferences, AlarmScheduler alarmScheduler, 
                             ContextHolder contextWrapper, UpdateListener updateListener,
                             Context context, DatabaseConnection databaseConnection, IntentContext jobRunner) {
        Preconditions.checkNotNull(clock);
        Preconditions.checkNotNull(preferences);
        Preconditions.checkNotNull(alarmScheduler);
        Preconditions.checkNotNull(contextWrapper);
        Preconditions.checkNotNull(updateListener);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(jobRunner);

        this.clock = clock;
        this.preferences = preferences;
        this.alarmScheduler = alarmScheduler;
        this.contextWrapper = contextWrapper;
        this.updateListener = updateListener;
        this.context = context;
        this.jobRunner = jobRunner;
    }

    @Override
    public void deliverResult(Option<LocationFix> location, Option<List<GeofenceEvent>> enterEvents, Option<List<GeofenceEvent>> exitEvents, IntentCallback completionCallback) {
        Calendar now = clock.utcCalendar();
        // Records the wall-clock time of every delivery, whether or not it carries a fix.
        preferences.putLong("PLOT_LOCATION_TIMESTAMP", now.getTimeInMillis());

        // The update listener must be a FallbackSettings. Any other type throws
        // ClassCastException here and in deliverEvent.
        FallbackSettings settings = (FallbackSettings) updateListener;
        // The delay is in seconds. It is timeoutSeconds by default, or intervalSeconds while the
        // device is charging. Charging also blocks the speed-based estimate below.
        double delay = settings.timeoutSeconds;
        boolean highFrequency = settings.locationProvider.isCharging();
        if (highFrequency) {
            delay = settings.intervalSeconds;
        }

        if (!location.isEmpty()) {
            new StringBuilder().append("").append("Got location; ");
            LocationFix current = location.get();
            Option<LocationUpdate> closest;
            // Closest notification that has not been offered yet
            try (Cursor cursor = settings.settings.connection.getDatabase()
                    .rawQuery("SELECT latitude, longitude FROM notification WHERE ((offered = 0) OR (offered is NULL) OR (offered = ?)) ORDER BY ((latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?)) LIMIT 1",
                            new String[]{String.valueOf(0), String.valueOf(current.latitude), String.valueOf(current.latitude),
                                    String.valueOf(current.longitude), String.valueOf(current.longitude)})) {
                // Rows are ordered by squared differences in raw degrees, so nearness is judged on
                // a flat latitude/longitude grid. No row means no unoffered notification is left.
                if (cursor.moveToFirst()) {
                    closest = new Some<>(new LocationUpdate(cursor.getDouble(0), cursor.getDouble(1)));
                } else {
                    closest = None.getInstance();
                }
            }

            if (closest.isDefined()) {
                // The true distance in meters is computed only for the chosen row.
                Double distance = Conversions.distanceMeters(current.latitude, current.longitude, closest.get().latitude, closest.get().longitude);
                // The scanner must be a LocationHistoryDao for this cast. A disabled history
                // leaves the delay unchanged.
                if (!((LocationHistoryDao) settings.scanner).isDisabled()) {
                    LocationHistoryDao history = (LocationHistoryDao) settings.scanner;
                    // The speed estimate is used only once the history holds at least maxEntries
                    // rows. Until then the delay drops to intervalSeconds.
                    if (DatabaseUtils.queryNumEntries(history.connection.getDatabase(), "locationhistory") >= history.maxEntries) {
                        // Average speed in m/s over the recorded locations
                        Location previous = null;
                        long totalMillis = 0L;
                        double totalMeters = 0.0;
                        for (Location next : history.getLastLocations(history.maxEntries)) {
                            if (previous != null) {
                                double meters = Conversions.distanceMeters(previous.getLatitude(), previous.getLongitude(),
                                        next.getLatitude(), next.getLongitude());
                                // abs keeps each time gap positive, whatever order the fixes come
                                // back in.
                                long millis = Math.abs(next.getTime() - previous.getTime());
                                totalMeters += meters;
                                totalMillis += millis;
                            }
                            previous = next;
                        }
                        // Speed is in meters per second, with a floor of 0.5. The floor also
                        // covers a history where totalMillis stays 0. For example, 300 m over 150
                        // s gives 2 m/s.
                        double speed = Math.max(totalMillis > 0L ? totalMeters / (totalMillis / 1000.0) : 0.0, 0.5);
                        // For example, a notification 900 m away at 2 m/s gives 900 / 2 / 1.5 =
                        // 300 s, two thirds of the travel time. The estimate is skipped while
                        // charging, when the fix accuracy is worse than 2000, or when speed
                        // reaches settings.accuracy.
                        if (speed < settings.accuracy && current.accuracy <= 2000.0 && !highFrequency) {
                            delay = distance / speed / 1.5;
                        }
                    } else {
                        delay = settings.intervalSeconds;
                    }
                }
            }
        }

        if (!location.isEmpty()) {
            LocationFix current = location.get();
            // This is the upper bound that the loop below lowers to the smallest per-notification
            // cooldown.
            double cooldown = 1.5768E08;
            RegionType regionType = RegionType.GEOFENCE;
            // GEOFENCE region ids are passed to the nearby search. beaconStore must be a
            // RegionIdStore for this cast.
            Set<String> regionIds = ((RegionIdStore) settings.beaconStore).getRegionIds(regionType);
            NotificationMatchStore notifications = settings.settings;
            Context settingsContext = settings.context;
            // Opens NotificationsLoaded before the search. The same completion callback is handed
            // to the LoadedListener that goes with it.
            completionCallback.begin("NotificationsLoaded");
            List<GeofenceEvent> nearby = notifications.findNearby(current, 100, true, regionType, regionIds,
                    new LoadedListener(settingsContext, completionCallback)).matches;
            if (nearby.isEmpty()) {
                // With no nearby notification there is nothing to wait for, so the cooldown adds
                // no delay.
                cooldown = 0.0;
            } else {
                // Shortest remaining cooldown among the nearby notifications
                for (GeofenceEvent event : nearby) {
                    List<Cooldown> cooldowns = event.cooldowns;
                    double remaining;
                    // For one event, remaining is the longest cooldown still running among its
                    // entries, and it never goes below 0. For example, last seen 60 s ago with a
                    // 300 s cooldown gives -60 + 300 = 240 s. An expired or never-seen entry
                    // contributes 0.
                    if (cooldowns != null) {
                        remaining = 0.0;
                        for (Cooldown entry : cooldowns) {
                            Option<Long> lastSeen = ((CooldownTable) settings.configStore).getLastSeen(entry.id);
                            if (!lastSeen.isEmpty()) {
                                Calendar calendar = settings.clock.utcCalendar();
                                remaining = Math.max(remaining,
                                        (lastSeen.get().longValue() - calendar.getTimeInMillis()) / 1000.0 + entry.cooldownSeconds);
                            }
                        }
                    } else {
                        remaining = 0.0;
                    }
                    // Taking the minimum across events means one notification that is ready again
                    // keeps the cooldown at 0.
                    cooldown = Math.min(cooldown, remaining);
                }
            }
            delay = Math.max(cooldown, delay);
        }

        // Final clamp to [intervalSeconds, timeoutSeconds]. With 60 and 3600, a delay of 10
        // becomes 60, 300 stays 300, and 5000 becomes 3600. If the interval exceeds the timeout,
        // the timeout wins.
        double bounded = Math.max(settings.intervalSeconds, delay);
        this.scheduleAlarm(Math.min(settings.timeoutSeconds, bounded));
    }

    @Override
    public void registerToken(LocationToken token) {
        this.token = token;
    }
    
    public final void scheduleAlarm(double delay) {
        // Rounds to whole seconds before logging and scheduling, so 299.6 becomes 300.
        long offset = Math.round(delay);
        String message = "Next location will be requested in %d seconds.";
        SdkLog.log(context, None.getInstance(), "LocationSchedulerService", message, offset);
        Intent intent = new Intent("com.calravik.scheduled-location-update", (Uri)null,
                context, PlotBroadcastHandler.class);
        // Request code 0 with this action always names the same PendingIntent. Cancelling it first
        // replaces any earlier scheduled update instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.contextWrapper.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmScheduler.alarmManager.cancel(pendingIntent);
        alarmScheduler.scheduleAlarm(offset, pendingIntent);
    }

  @Override
  public void deliverEvent(IntentCallback completionCallback) {
    // With no location result to work from, this uses the longest delay, timeoutSeconds.
    scheduleAlarm(((FallbackSettings) updateListener).timeoutSeconds);
  }

  @Override
  public Collection<String> getActions() {
    return Collections.singleton("com.calravik.scheduled-location-update");
  }

  @Override
  public void handleIntent(Intent intent, IntentCallback completionCallback) {
    if ("com.calravik.scheduled-location-update".equals(intent.getAction())) {
      // A trigger context is created for this run and released right after the token call returns.
      Option<Trigger> context = jobRunner.createContext(TriggerSource.TRIGGER_JOB, "", Plot.class);
      // No region ids are passed; the token is only told that the scheduled time has come.
      token.onGeofenceTriggered(Collections.<String>emptySet(), completionCallback, context);
      jobRunner.releaseContext(context);
    }
  }
}
