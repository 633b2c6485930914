/*
 * Reports background-location mode and accuracy to a listener by combining permission checks with
 * a fused-location availability query. Missing permissions are answered at once. With both
 * permissions, the fused provider is queried through GoogleTaskRunner, and the answer arrives
 * later on the database queue. Failures of the query or its setup report DISABLED with UNDEFINED
 * accuracy.
 */
package com.calravik.retail.android.internal.services;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.internal.location.BackgroundLocationMode;
import com.calravik.retail.android.internal.location.LocationAccuracy;
import com.calravik.retail.android.internal.location.LocationAccuracyProvider;
import com.calravik.retail.android.internal.location.LocationPermission;
import com.calravik.retail.android.internal.common.Callback;
import com.calravik.retail.android.internal.common.ExceptionMessages;
import com.calravik.retail.android.internal.common.Function;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.common.PermissionChecker;
import com.calravik.retail.android.internal.common.PermissionManager;
import com.calravik.retail.android.internal.common.Preconditions;

/**
 * Provides location availability by querying Google system location services
 *
 */
public final class LocationAvailabilityClient implements LocationAccuracyProvider {
    public final Context context;
    public final GoogleTaskRunner taskRunner;
    public final PermissionManager permissions;

    public LocationAvailabilityClient(Context appContext, GoogleTaskRunner taskRunner, PermissionManager deviceContextHolder) {
        Preconditions.checkNotNull(appContext);
        Preconditions.checkNotNull(taskRunner);
        Preconditions.checkNotNull(deviceContextHolder);

        this.context = appContext;
        this.taskRunner = taskRunner;
        this.permissions = deviceContextHolder;
    }

    /**
     * No location permission gives DISABLED/UNDEFINED, and foreground-only permission gives
     * WHEN_IN_USE; both come synchronously. With background permission too, the result is ALWAYS
     * only if the provider reports location available, otherwise DISABLED/UNDEFINED.
     */
    @Override
    public void addListener(final Callback<LocationPermission> listener) {
        try {
            // Fail fast when permissions are missing
            if (!((PermissionChecker) permissions).hasLocationPermission()) {
                // If the user has not allowed location - return the disabled status
                listener.onResult(new LocationPermission(BackgroundLocationMode.DISABLED, LocationAccuracy.UNDEFINED));
                return;
            }

            if (!((PermissionChecker) permissions).hasBackgroundLocationPermission()) {
                // Only when_in_use when we don't have the background location permission
                listener.onResult(new LocationPermission(BackgroundLocationMode.WHEN_IN_USE, getAccuracy()));
                return;
            }

            FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
            taskRunner.runApiTask(fusedLocationProviderClient, new Function<FusedLocationProviderClient, Task<LocationAvailability>>() {
                @Override
                public Task<LocationAvailability> apply(FusedLocationProviderClient client) {
                    return client.getLocationAvailability();
                }
            }, new Callback<Task<LocationAvailability>>() {
                @Override
                public void onResult(Task<LocationAvailability> task) {
                    //
                    // We got a reply
                    //
                    if (task.isSuccessful()) {
                        LocationAvailability availability = task.getResult();

                        //
                        // Only report 'always' when location is known to be available
                        //
                        if(availability != null && availability.isLocationAvailable()) {
                            // getResult may be null, which is treated the same as location being
                            // unavailable.
                            listener.onResult(new LocationPermission(BackgroundLocationMode.ALWAYS, getAccuracy()));
                        } else {
                            listener.onResult(new LocationPermission(BackgroundLocationMode.DISABLED, LocationAccuracy.UNDEFINED));
                        }
                    } else {
                        // A failed query, including one where the Google API is unavailable, is
                        // logged and reported as DISABLED rather than leaving the listener
                        // waiting.
                        String failureReason = ExceptionMessages.describe(task.getException());
                        SdkLog.logError(context, "DeviceLocationAvailabilityClient", "Failed to determine LocationAvailability: %s", failureReason);

                        listener.onResult(new LocationPermission(BackgroundLocationMode.DISABLED, LocationAccuracy.UNDEFINED));
                    }
                }
            });
        } catch (Exception e) {
            // This covers exceptions thrown before the asynchronous query starts. Code inside the
            // task callback runs later and is not covered by this catch.
            SdkLog.logError(context, "DeviceLocationAvailabilityClient", "Failed to determine whether state is enabled", e);
            listener.onResult(new LocationPermission(BackgroundLocationMode.DISABLED, LocationAccuracy.UNDEFINED));
        }
    }

    /**
     * Returns the same permission manager used for the checks in addListener.
     */
    @Override
    public PermissionManager getContextHolder() {
        return permissions;
    }
}
