/*
 * Continues a location request once HmsLocationDao's settings check completes. On success it
 * starts two tasks at once on a fused location client: a last-location query handled by
 * LastLocationCallback, and update registration for the LocationUpdateCallback, handled by
 * RegistrationFailureCallback. Each task goes through the dao's task dispatcher. On failure it
 * logs, and no location is requested.
 */
package com.calravik.retail.android.internal.hms;

import android.os.Looper;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.LocationServices;
import com.huawei.hms.location.LocationSettingsResponse;
import com.calravik.retail.android.internal.common.Callback;
import com.calravik.retail.android.internal.common.ExceptionMessages;
import com.calravik.retail.android.internal.common.SdkLog;

public class LocationSettingsListener implements OnCompleteListener<LocationSettingsResponse> {
    public final HmsLocationDao.LocationUpdateCallback callback;
    public final Callback lastLocationCallback;
    public final Callback registrationFailureCallback;

    public LocationSettingsListener(HmsLocationDao.LocationUpdateCallback callback,
                                    Callback lastLocationCallback,
                                    Callback registrationFailureCallback) {
        this.callback = callback;
        this.lastLocationCallback = lastLocationCallback;
        this.registrationFailureCallback = registrationFailureCallback;
    }

    @Override
    public void onComplete(Task<LocationSettingsResponse> task) {
        // Both tasks start without waiting for each other. Whichever delivers first reaches the
        // same handler through LastLocationCallback or onLocationResult.
        if (task.isSuccessful()) {
            callback.outer.taskDispatcher.runOnTaskComplete(
                    LocationServices.getFusedLocationProviderClient(callback.outer.context).getLastLocation(), lastLocationCallback);

            callback.outer.taskDispatcher.runOnTaskComplete(
                    LocationServices.getFusedLocationProviderClient(callback.outer.context).requestLocationUpdates(
                            callback.request, callback, Looper.getMainLooper()),
                    registrationFailureCallback);
        } else {
            // On this path no update callback is registered, so the handler's finish runnable and
            // update removal are never triggered from here.
            String errorMessage = ExceptionMessages.describe(task.getException());
            SdkLog.log(callback.outer.context, "HmsLocationDao", "Failed to start SLC monitoring: %s", errorMessage);
        }
    }
}
