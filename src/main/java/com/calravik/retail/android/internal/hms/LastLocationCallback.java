/*
 * Receives the last-known-location task that LocationSettingsListener starts and, on success,
 * gives its result to the request handler of the owning LocationUpdateCallback. On failure it only
 * logs, and the request is left to the location updates that run in parallel.
 */
package com.calravik.retail.android.internal.hms;

import android.location.Location;

import com.huawei.hmf.tasks.Task;
import com.calravik.retail.android.internal.common.Callback;
import com.calravik.retail.android.internal.common.ExceptionMessages;
import com.calravik.retail.android.internal.common.SdkLog;

public class LastLocationCallback implements Callback {
    public final HmsLocationDao.LocationUpdateCallback callback;

    public LastLocationCallback(HmsLocationDao.LocationUpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(Object arg) {
        Task<Location> task = (Task<Location>) arg;
        if (task.isSuccessful()) {
            callback.handler.onLocation(task.getResult());
        } else {
            String errorMessage = ExceptionMessages.describe(task.getException());
            // The dao's context is reached through the outer field of the update callback.
            SdkLog.log(callback.outer.context, "HmsLocationDao", "Failed to determine last location: %s", errorMessage);
        }
    }
}
