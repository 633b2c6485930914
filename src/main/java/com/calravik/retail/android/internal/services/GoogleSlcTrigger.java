/*
 * Registers with the fused location provider for low-rate, displacement-filtered updates delivered
 * as broadcasts, and turns those broadcasts into location events. onTrigger allows itself once per
 * minute and checks the service, background-location and permission switches. It then builds the
 * request and hands it to GoogleTaskRunner. onStart removes updates using an equal PendingIntent.
 * handleIntent receives the broadcast: in debug mode a stored test location overrides the real
 * fix, otherwise it picks the best fix and passes it to onLocationUpdate. Each asynchronous call
 * holds a named token on the IntentCallback until its result is handled.
 */
package com.calravik.retail.android.internal.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.background.IntentContext;
import com.calravik.retail.android.internal.background.PlotContextRegistry;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.geofencematch.GeofenceMatchService;
import com.calravik.retail.android.internal.location.LocationSelector;
import com.calravik.retail.android.internal.location.SignificantLocationTrigger;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.storage.DatabaseConnection;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.common.Callback;
import com.calravik.retail.android.internal.common.ExceptionMessages;
import com.calravik.retail.android.internal.common.Function;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.common.PermissionChecker;
import com.calravik.retail.android.internal.common.PermissionManager;
import com.calravik.retail.android.internal.common.Preconditions;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * SLC implementation that uses Google services
 */
public class GoogleSlcTrigger extends SignificantLocationTrigger {
    public final SettingsStore config;
    public final GoogleTaskRunner taskRunner;
    public final PermissionManager permissions;
    public final LocationSelector locationFilter;
    public final Clock clock;
    public final IntentContext triggerContext;
    /**
     * Clock time of the last registration attempt. The constructor sets it to the current time, so
     * onTrigger does nothing during the first 60 seconds after construction.
     */
    public long lastRegistration;
    public final DatabaseConnection databaseHelper;

    public GoogleSlcTrigger(Context context, SettingsStore config, LocationSelector locationFilter, GoogleTaskRunner taskRunner, Clock clock, PermissionManager deviceContextHolder, DatabaseConnection dbHelper, IntentContext triggerContext) {
        super(context, config, triggerContext);

        Preconditions.checkNotNull(locationFilter);
        Preconditions.checkNotNull(taskRunner);
        Preconditions.checkNotNull(clock);
        Preconditions.checkNotNull(deviceContextHolder);

        this.locationFilter = locationFilter;
        this.taskRunner = taskRunner;
        this.permissions = deviceContextHolder;
        this.clock = clock;
        this.config = config;
        lastRegistration = this.clock.elapsedRealtime();
        this.databaseHelper = dbHelper;
        this.triggerContext = triggerContext;
    }

    @Override
    public void onTrigger(int fenceRadius, final IntentCallback callback) {
        final long now = clock.elapsedRealtime();
        // Example: if lastRegistration is 100000 ms, any call before 160000 ms returns at once,
        // and a call at 160000 ms proceeds.
        long nextRegistrationAllowedAt = lastRegistration + 60000L;

        // make sure we don't register too often
        if (now < nextRegistrationAllowedAt) {
            return;
        }

        // Both switches count as enabled when their preference has never been written.
        if(!((PreferenceStore) config).getBoolean("PLOT_SERVICE_ENABLED").getOrElse(true)) {
            SdkLog.log(context, None.getInstance(), "GoogleSlcTrigger", "Cannot register for location updates. Plot is disabled.");
            return;
        }

        if(!((PreferenceStore) config).getBoolean("PLOT_BACKGROUND_LOCATION_ENABLED").getOrElse(true)) {
            SdkLog.log(context, None.getInstance(), "GoogleSlcTrigger", "Cannot register for location updates. Background location is not enabled.");
            return;
        }

        if(!((PermissionChecker) permissions).hasLocationPermission()) {
            SdkLog.log(context, None.getInstance(), "GoogleSlcTrigger", "Cannot register for location updates. No permission has been granted");
            return;
        }

        final LocationRequest request = LocationRequest.create();

        // callback rate - give updates every 2 hours
        request.setFastestInterval(360000L);
        // The regular interval is two hours. The fastest interval of 360000 ms, six minutes, is
        // the quickest rate at which updates may arrive when other requests on the device produce
        // locations sooner.
        request.setInterval(7200000L);

        // For testing, we use HIGH_ACCURACY
        if(((PreferenceStore) config).getBoolean("PLOT_EMULATOR_TESTING").getOrElse(false)) {
            // PLOT_EMULATOR_TESTING defaults to false, so normal requests use low-power priority.
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } else {
            request.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        }

        // A max wait of 60000 ms lets the provider batch fixes and deliver them up to a minute
        // late. That is why handleIntent receives a list of locations.
        request.setMaxWaitTime(60000L);
        // The displacement is half the fence radius, but never below 250 m. A 300 m fence gives
        // max(150, 250) = 250 m; a 1000 m fence gives 500 m.
        float desiredSmallestDisplacement = Math.max(0.5F * fenceRadius, 250.0F);
        request.setSmallestDisplacement(desiredSmallestDisplacement);

        // The token is held until registerCallback runs. It releases the token in finally, so a
        // failed result still lets go.
        callback.acquire("GoogleSlcTrigger_register");

        Callback<Task<Void>> registerCallback = new Callback<Task<Void>>() {
            @Override
            public void onResult(Task<Void> value) {
                try {
                    if (!value.isSuccessful()) {
                        String failureReason = ExceptionMessages.describe(value.getException());
                        SdkLog.logError(
                                context,
                                "GoogleSlcTrigger",
                                "Failed to start SLC monitoring: %s",
                                failureReason);
                    }
                } finally {
                    callback.release("GoogleSlcTrigger_register");
                }
            }
        };

        // runApiTask checks Google API availability first, and delivers a Task to registerCallback
        // even when the request could not be made.
        taskRunner.runApiTask(LocationServices.getFusedLocationProviderClient(context), new Function<FusedLocationProviderClient, Task<Void>>() {
            @Override
            public Task<Void> apply(FusedLocationProviderClient client) {
                return client.requestLocationUpdates(request, createPendingIntent());
            }
        }, registerCallback);

        // This is set as soon as the request is dispatched, not when it succeeds, so a failed
        // registration also blocks retries for a minute.
        lastRegistration = clock.elapsedRealtime();
    }

    private PendingIntent createPendingIntent() {
        // The action must match getActions, so the broadcast sent to PlotBroadcastHandler comes
        // back into handleIntent.
        Intent locationIntent = new Intent("com.calravik.google-slc", null, context, PlotBroadcastHandler.class);
        // The same intent and request code 0 yield a PendingIntent equal to the earlier one, which
        // is what lets onStart remove the registration. FLAG_MUTABLE lets the location service add
        // its result extras.
        return PendingIntent.getBroadcast(context, 0, locationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    @Override
    public void onStart(final IntentCallback callback) {
        // Without location permission, no token is acquired and no removal call is made.
        if (!((PermissionChecker) permissions).hasLocationPermission()) {
            return;
        }

        // This token name differs from the register token, so both operations can be held at the
        // same time.
        callback.acquire("GoogleSlcTriggerunregister");

        // We need to create a new call with the old pending intent!
        Callback<Task<Void>> unregisterCallback = new Callback<Task<Void>>() {
            @Override
            public void onResult(Task<Void> value) {
                try {
                    if (!value.isSuccessful()) {
                        String failureReason = ExceptionMessages.describe(value.getException());
                        SdkLog.logError(
                                context,
                                "GoogleSlcTrigger",
                                "Failed to stop SLC monitoring: %s",
                                failureReason);
                    }
                } finally {
                    callback.release("GoogleSlcTriggerunregister");
                }
            }
        };

        taskRunner.runApiTask(LocationServices.getFusedLocationProviderClient(context), new Function<FusedLocationProviderClient, Task<Void>>() {
            @Override
            public Task<Void> apply(FusedLocationProviderClient arg) {
                return arg.removeLocationUpdates(createPendingIntent());
            }
        }, unregisterCallback);
    }

    @Override
    public Collection<String> getActions() {
        return Arrays.asList("com.calravik.google-slc", "plot.testLocation");
    }

    @Override
    public void handleIntent(Intent intent, IntentCallback callback) {
        String action = intent.getAction();

        // The database is fetched before the action is checked, then passed down to the location
        // handlers.
        SQLiteDatabase database = databaseHelper.getDatabase();

        //
        // Handle Google Location Update
        //
        if ("com.calravik.google-slc".equals(action)) {
            //
            // Testing overwrites location
            //
            if(((PreferenceStore) config).getBoolean("PLOT_DEBUG_ENABLED").getOrElse(false)) {
                // PLOT_DEBUG_ENABLED defaults to false. When it is on and a test location is
                // stored, the return below skips the Google result entirely.
                Option<LocationFix> overrideLocation = ((PreferenceStore) config).getTestLocation();
                if(!overrideLocation.isEmpty()) {
                    LocationFix location = overrideLocation.get();

                    // A trigger context tagged as SLC with an empty identifier lives only for this
                    // call and is released right after it.
                    Option<Trigger> context = ((PlotContextRegistry) triggerContext).createContext(TriggerSource.TRIGGER_SLC, "", GoogleSlcTrigger.class);
                    ((GeofenceMatchService) locationSink).onSignificantLocationChange(callback, database, context);
                    ((PlotContextRegistry) triggerContext).releaseContext(context);

                    return;
                }
            }

            //
            // Actual Google Location Update
            //
            if(LocationResult.hasResult(intent)) {
                // Broadcasts without a LocationResult are ignored.
                List<Location> locationList = LocationResult.extractResult(intent).getLocations();
                // Picks one fix from the possibly batched list, with Float.MAX_VALUE as the second
                // argument to selectBest.
                Option<LocationFix> bestLocation = locationFilter.selectBest(locationList, Float.MAX_VALUE);

                if(!bestLocation.isEmpty()) {
                    LocationFix location = bestLocation.get();
                }

                // Called even when no best fix was found, passing an empty Option.
                onLocationUpdate(bestLocation, callback, database);
            }
        }
        //
        // Test location
        //
        else if ("plot.testLocation".equals(action)) {
            //
            // Testing overwrites location
            //
            if(((PreferenceStore) config).getBoolean("PLOT_DEBUG_ENABLED").getOrElse(false)) {
                // For plot.testLocation the same override runs, but nothing at all happens when
                // debug mode is off or no test location is stored.
                Option<LocationFix> overrideLocation = ((PreferenceStore) config).getTestLocation();
                if (!overrideLocation.isEmpty()) {
                    LocationFix location = overrideLocation.get();

                    Option<Trigger> context = ((PlotContextRegistry) triggerContext).createContext(TriggerSource.TRIGGER_SLC, "", GoogleSlcTrigger.class);
                    ((GeofenceMatchService) locationSink).onSignificantLocationChange(callback, database, context);
                    ((PlotContextRegistry) triggerContext).releaseContext(context);
                }
            }
        }
    }
}
