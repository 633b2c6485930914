/*
 * Obtains a device location through HMS location services for the LocationRequester contract.
 * requestLocation answers at once with None when permission is missing. When debugging is enabled
 * it returns a stored test location. Otherwise it builds a LocationRequest and checks the location
 * settings. LocationSettingsListener then starts a last-location query and location updates in
 * parallel, routed to LastLocationCallback and RegistrationFailureCallback. Results from both
 * paths reach the LocationRequestHandler held by LocationUpdateCallback. Its finish runnable
 * removes the update registration. An optional performance trace on GeofenceStore is started per
 * request and stopped when updates arrive.
 */
package com.calravik.retail.android.internal.hms;

import android.content.Context;

import com.google.firebase.perf.FirebasePerformance;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.LocationCallback;
import com.huawei.hms.location.LocationRequest;
import com.huawei.hms.location.LocationResult;
import com.huawei.hms.location.LocationServices;
import com.huawei.hms.location.LocationSettingsRequest;
import com.huawei.hms.location.SettingsClient;
import com.calravik.retail.android.internal.background.DatabaseOperation;
import com.calravik.retail.android.internal.intents.Dispatcher;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.location.LocationRequestCallback;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.location.LocationSelector;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.services.GeofenceStore;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.common.Callback;
import com.calravik.retail.android.internal.common.ExceptionMessages;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.common.PermissionManager;

public class HmsLocationDao implements LocationRequester {
    private static final String tag = "HmsLocationDao";

    public final Context context;
    public final PermissionManager permissions;
    public final SettingsStore settings;
    public final HmsTaskDispatcher taskDispatcher;
    public final Dispatcher dispatcher;
    public final LocationSelector selector;
    public final GeofenceStore store;

    public HmsLocationDao(Context context,
                          PermissionManager permissions,
                          SettingsStore settings,
                          HmsTaskDispatcher taskDispatcher,
                          Dispatcher dispatcher,
                          LocationSelector selector,
                          GeofenceStore store) {
        this.context = context;
        // The returned client is discarded. requestLocation fetches the settings client again when
        // it needs it.
        getSettingsClient();
        this.permissions = permissions;
        this.settings = settings;
        this.taskDispatcher = taskDispatcher;
        this.dispatcher = dispatcher;
        this.selector = selector;
        this.store = store;
        getFusedLocationProviderClient();
    }

    /**
     * The callback may be answered synchronously, with None or the test location. Otherwise it is
     * answered later through the handler built in LocationUpdateCallback.
     */
    @Override
    public void requestLocation(LocationRequestCallback callback, Option<Trigger> context) {
        if (!permissions.isGranted()) {
            callback.onResult(None.getInstance());
            return;
        }

        // A test location is used only if PLOT_DEBUG_ENABLED is present and true. If the flag is
        // absent or false, the test location is logged and ignored, and a real fix is requested.
        Option<LocationFix> testLocation = settings.getTestLocation();
        if (!testLocation.isEmpty()) {
            Option<Boolean> debugFlagOption = settings.getBoolean("PLOT_DEBUG_ENABLED");
            boolean debugFlagSet = !debugFlagOption.isEmpty() && debugFlagOption.get();
            if (debugFlagSet) {
                callback.onResult(testLocation);
                return;
            } else {
                SdkLog.log(this.context, tag, "Ignoring test location. Debug flag not set in plotconfig.json.");
            }
        }

        LocationRequest request = LocationRequest.create();
        // An interval of 100 ms with fastest interval 0 asks for updates as often as possible. A
        // maximum wait of 2500 ms limits how long updates may be batched.
        request.setFastestInterval(0);
        request.setInterval(100);
        // A missing setting counts as false, which selects balanced-power accuracy.
        boolean isEmulated = settings.getBoolean("PLOT_EMULATOR_TESTING").getOrElse(false);
        request.setPriority(isEmulated ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (isEmulated) {
            SdkLog.log(this.context, context, tag, "Running on emulator so using high accuracy location");
        }
        request.setMaxWaitTime(2500);

        LocationUpdateCallback locationCallback = new LocationUpdateCallback(request, callback);

        // The trace is stored on the shared store and stopped in onLocationResult. Any exception
        // from tracing is swallowed, so it cannot abort the request.
        try {
            if (store.tracingEnabled) {
                (store.trace = FirebasePerformance.getInstance().newTrace("get_location_trace")).start();
            }
        } catch (Exception e) {
        }

        Callback lastLocationCallback = new LastLocationCallback(locationCallback);
        Callback registrationFailureCallback = new RegistrationFailureCallback(locationCallback);
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder().addLocationRequest(locationCallback.request).build();
        // The location settings are checked first. Only when that check succeeds does
        // LocationSettingsListener start the last-location and update requests.
        getSettingsClient().checkLocationSettings(settingsRequest).addOnCompleteListener(new LocationSettingsListener(locationCallback, lastLocationCallback, registrationFailureCallback));
    }

    /**
     * Every call fetches a client from LocationServices. The removal in handlerFinish uses one
     * fetched this way, not the one that registered the updates.
     */
    public final FusedLocationProviderClient getFusedLocationProviderClient() {
        return LocationServices.getFusedLocationProviderClient(context);
    }

    public final SettingsClient getSettingsClient() {
        return LocationServices.getSettingsClient(context);
    }

    /**
     * Ties one location request to its result handler. The same instance is the callback
     * registered for updates and the key used to remove them.
     */
    public class LocationUpdateCallback extends LocationCallback {
        public final LocationRequestCallback.LocationRequestHandler handler;

        public final LocationRequest request;

        // the enclosing dao, used by the listeners of this package
        final HmsLocationDao outer = HmsLocationDao.this;

        public LocationUpdateCallback(LocationRequest request, LocationRequestCallback callback) {
            // The handler runs this when it is finished with the request. It unregisters this
            // callback from location updates, and a failed removal is only logged.
            Runnable handlerFinish = new Runnable() {
                @Override
                public void run() {
                    final FusedLocationProviderClient client = getFusedLocationProviderClient();
                    final Task<Void> removal =
                            client.removeLocationUpdates(LocationUpdateCallback.this);
                    removal.addOnCompleteListener(new OnCompleteListener<Void>() {

                        @Override
                        public void onComplete(Task<Void> task) {
                            if (!removal.isSuccessful()) {
                                String errorMessage = ExceptionMessages.describe(removal.getException());
                                SdkLog.log(context, tag,
                                        "Failed to remove location updates: %s", errorMessage);
                            }
                        }
                    });
                }
            };

            this.handler =
                    new LocationRequestCallback.LocationRequestHandler(
                            selector, dispatcher, callback, handlerFinish, 10000);
            this.request = request;
        }

        /**
         * Updates arrive on the main looper, as requested in LocationSettingsListener. Handling is
         * re-queued onto the dispatcher so the handler runs there instead of on the main thread.
         */
        @Override
        public void onLocationResult(final LocationResult result) {
            dispatcher.enqueue(new DatabaseOperation() {
                @Override
                public void execute() {
                    handler.onLocations(result.getLocations());
                    try {
                        // The trace is stopped after every batch of updates. Failures, such as a
                        // trace that was never started, are swallowed.
                        if (store.tracingEnabled) {
                            store.trace.stop();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }
}
