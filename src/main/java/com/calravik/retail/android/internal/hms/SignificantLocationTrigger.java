/*
 * Requests low-frequency background location updates from the HMS fused location provider and
 * delivers them to a broadcast PendingIntent. It then handles those broadcasts, plus a test
 * action, by selecting the best fix and passing it on. onTrigger runs a one-minute throttle, then
 * the settings and permission checks, then a location settings check, and only in that check's
 * completion does it request updates. onStart removes updates registered with the same cached
 * PendingIntent. When debugging is enabled and a debug location is stored, handleIntent skips the
 * real fix and notifies the sink directly.
 */
package com.calravik.retail.android.internal.hms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.LocationRequest;
import com.huawei.hms.location.LocationResult;
import com.huawei.hms.location.LocationServices;
import com.huawei.hms.location.LocationSettingsRequest;
import com.huawei.hms.location.LocationSettingsResponse;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.geofencematch.GeofenceMatchService;
import com.calravik.retail.android.internal.location.LocationSelector;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.background.PlotContextRegistry;
import com.calravik.retail.android.internal.background.IntentContext;
import com.calravik.retail.android.internal.storage.DatabaseConnection;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.common.ExceptionMessages;
import com.calravik.retail.android.internal.common.Preconditions;
import com.calravik.retail.android.internal.common.PermissionChecker;
import com.calravik.retail.android.internal.common.PermissionManager;
import com.calravik.retail.android.internal.common.SdkLog;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SignificantLocationTrigger extends com.calravik.retail.android.internal.location.SignificantLocationTrigger {

    public final LocationSelector locationProcessor;

    public final PermissionManager permissionChecker;

    public final SettingsStore settings2;

    public final DatabaseConnection databaseProvider;
    public final IntentContext eventTracker;

    public final Clock clock;

    public PendingIntent pendingIntent;
    /**
     * elapsedRealtime of the last issued request, which drives the one-minute throttle in
     * onTrigger.
     */
    public long lastRequestTime;

    public SignificantLocationTrigger(
            Context context,
            SettingsStore settings,
            LocationSelector locationProcessor,
            Clock clock,
            PermissionManager permissionChecker,
            DatabaseConnection databaseProvider,
            IntentContext eventTracker) {
        super(context, settings, eventTracker);


        Preconditions.checkNotNull(locationProcessor);
        Preconditions.checkNotNull(clock);
        Preconditions.checkNotNull(permissionChecker);

        this.locationProcessor = locationProcessor;
        this.permissionChecker = permissionChecker;
        this.settings2 = settings;
        this.clock = clock;

        // Initialised at construction, so an onTrigger call within the first minute after creation
        // is also skipped.
        this.lastRequestTime = clock.elapsedRealtime();

        this.databaseProvider = databaseProvider;
        this.eventTracker = eventTracker;
    }

    @Override
    public void onTrigger(int accuracy, IntentCallback tracker) {
        long currentTime = clock.elapsedRealtime();
        final long ONE_MINUTE = 60 * 1000;
        // With lastRequestTime 100,000 and now 150,000, the 50,000 ms gap is under 60,000, so the
        // call returns. Early returns leave lastRequestTime unchanged, so only a request that is
        // actually issued restarts the window.
        if (currentTime - this.lastRequestTime < ONE_MINUTE) {
            return;
        }
        // A missing preference counts as enabled; the background-location check below uses the
        // same default.
        boolean isPlotEnabled = (Boolean) ((PreferenceStore) settings2).get("PLOT_SERVICE_ENABLED").getOrElse(Boolean.TRUE);
        if (!isPlotEnabled) {
            SdkLog.logForTrigger(context, None.getInstance(), "GoogleSlcTrigger", "Cannot register for location updates. Plot is disabled.");
            return;
        }
        boolean isBackgroundLocationEnabled = (Boolean) ((PreferenceStore) settings2).get("PLOT_BACKGROUND_LOCATION_ENABLED").getOrElse(Boolean.TRUE);
        if (!isBackgroundLocationEnabled) {
            SdkLog.logForTrigger(context, None.getInstance(), "GoogleSlcTrigger", "Cannot register for location updates. Background location is not enabled.");
            return;
        }

        boolean isPermissionGranted = ((PermissionChecker) this.permissionChecker).hasLocationPermission();
        if (!isPermissionGranted) {
            SdkLog.logForTrigger(context, None.getInstance(), "GoogleSlcTrigger", "Cannot register for location updates. No permission has been granted");
            return;
        }


        LocationRequest locationRequest = LocationRequest.create();
        // Fastest interval is 360,000 ms (6 minutes) and the normal interval is 7,200,000 ms (2
        // hours).
        locationRequest.setFastestInterval(ONE_MINUTE * 6);
        locationRequest.setInterval(ONE_MINUTE * 60 * 2);

        boolean isEmulator = (Boolean) ((PreferenceStore) settings2).get("PLOT_EMULATOR_TESTING").getOrElse(Boolean.FALSE);
        // The emulator flag defaults to false, so low-power priority is used unless it is set.
        if (isEmulator) {
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } else {
            locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        }

        // Allows updates to be batched for up to 60,000 ms before delivery.
        locationRequest.setMaxWaitTime(ONE_MINUTE);

        // The displacement floor is 250 m. For example, accuracy 300 gives max(150, 250) = 250,
        // and accuracy 1000 gives 500. Only accuracy above 500 raises the threshold.
        float displacement = Math.max(0.5f * accuracy, 250.0f);
        locationRequest.setSmallestDisplacement(displacement);

        Context context = this.context;
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();
        // Updates are requested only after the settings check succeeds, inside its completion
        // listener. A failed check is logged and no request is made.
        final Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(context).checkLocationSettings(locationSettingsRequest);
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                if (task.isSuccessful()) {
                    // Uses the cached PendingIntent, the same one onStart passes to
                    // removeLocationUpdates, so removal matches this request.
                    final Task<Void> task1 = LocationServices.getFusedLocationProviderClient(SignificantLocationTrigger.this.context)
                            .requestLocationUpdates(locationRequest, SignificantLocationTrigger.this.getPendingIntent());
                    task1.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (!task.isSuccessful()) {
                                String message = ExceptionMessages.describe(task.getException());
                                SdkLog.log(context, "GoogleSlcTrigger", "Failed to start SLC monitoring: %s", message);
                            }
                        }
                    });
                    return;
                }
                String message = ExceptionMessages.describe(task.getException());
                SdkLog.log(context, "GoogleSlcTrigger", "Failed to start SLC monitoring: %s", message);
            }
        });
        // Set as soon as the check is issued, before either asynchronous task finishes, so the
        // throttle counts attempts whatever their outcome.
        this.lastRequestTime = clock.elapsedRealtime();
    }

    public final PendingIntent getPendingIntent() {
        if (this.pendingIntent == null) {
            // This action must match getActions and the branch in handleIntent.
            Intent intent = new Intent("com.calravik.google-slc", null, this.context, PlotBroadcastHandler.class);
            // Created once and cached. FLAG_MUTABLE lets the provider attach the location extras
            // that handleIntent reads through LocationResult.
            pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return this.pendingIntent;
    }

    @Override
    public void onStart(IntentCallback tracker) {
        // Without location permission nothing is removed and no log is written.
        boolean isPermissionGranted = ((PermissionChecker) this.permissionChecker).hasLocationPermission();
        if (isPermissionGranted) {
            Task task = LocationServices.getFusedLocationProviderClient(this.context).removeLocationUpdates(getPendingIntent());
            task.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (!task.isSuccessful()) {
                        String message = ExceptionMessages.describe(task.getException());
                        SdkLog.log(context, "GoogleSlcTrigger", "Failed to stop SLC monitoring: %s", message);
                    }
                }
            });
        }
    }

    @Override
    public Collection<String> getActions() {
        // The first action carries provider results and the second is a test action; both are
        // routed to handleIntent.
        return Arrays.asList("com.calravik.google-slc", "plot.testLocation");
    }

    @Override
    public void handleIntent(Intent intent, IntentCallback executor) {
        String action = intent.getAction();
        // The database is fetched for every handled intent, including ones that end up doing
        // nothing.
        SQLiteDatabase database = this.databaseProvider.getDatabase();
        if ("com.calravik.google-slc".equals(action)) {

            // With debugging on and a stored debug location, the broadcast's real location result
            // is never read.
            boolean isDebugEnabled = (Boolean) ((PreferenceStore) this.settings2).get("PLOT_DEBUG_ENABLED").getOrElse(Boolean.FALSE);
            if (isDebugEnabled) {

                Option<LocationFix> debugLocationOption = ((PreferenceStore) this.settings2).getDebugLocation();

                if (!debugLocationOption.isEmpty()) {
                    LocationFix debugLocation = debugLocationOption.get();
                    // The context uses an empty key and is released as soon as the sink call
                    // returns.
                    Option<Trigger> currentTriggerLocation = ((PlotContextRegistry) this.eventTracker).createContext(TriggerSource.TRIGGER_SLC, "", SignificantLocationTrigger.class);

                    ((GeofenceMatchService) this.locationSink).onSignificantLocationChange(executor, database, currentTriggerLocation);

                    ((PlotContextRegistry) this.eventTracker).releaseContext(currentTriggerLocation);
                    // Returning here skips selection and onLocationUpdate for this broadcast.
                    return;
                }
            }

            // Broadcasts with this action but no location result are ignored.
            if (! LocationResult.hasResult(intent)) {
                return;
            }

            LocationResult locationResult = LocationResult.extractResult(intent);
            List locations = locationResult.getLocations();

            // selectBest picks one fix from the delivered batch; the Option may be empty.
            Option<LocationFix> locationOption = this.locationProcessor.selectBest(locations, Float.MAX_VALUE);

            if (! locationOption.isEmpty()) {
                LocationFix location = locationOption.get();
            }

            // An empty Option is passed on as well, so onLocationUpdate decides what to do when no
            // fix was selected.
            this.onLocationUpdate(locationOption, executor, database);
        } else if ("plot.testLocation".equals(action)) {
            // The test action follows only the debug path. When debugging is off or no debug
            // location is stored, it does nothing.
            boolean isDebugEnabled = (Boolean) ((PreferenceStore) this.settings2).get("PLOT_DEBUG_ENABLED").getOrElse(Boolean.FALSE);
            if (isDebugEnabled) {

                Option<LocationFix> debugLocationOption = ((PreferenceStore) this.settings2).getDebugLocation();

                if (!debugLocationOption.isEmpty()) {
                    LocationFix debugLocation = debugLocationOption.get();
                    Option<Trigger> currentTriggerLocation = ((PlotContextRegistry) this.eventTracker).createContext(TriggerSource.TRIGGER_SLC, "", SignificantLocationTrigger.class);

                    ((GeofenceMatchService) this.locationSink).onSignificantLocationChange(executor, database, currentTriggerLocation);

                    ((PlotContextRegistry) this.eventTracker).releaseContext(currentTriggerLocation);
                }
            }
        }
    }
}
