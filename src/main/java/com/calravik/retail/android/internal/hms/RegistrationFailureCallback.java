/*
 * Receives the task that registers HmsLocationDao's LocationUpdateCallback for location updates
 * and logs a failure through the owning dao's context. It never affects the pending request
 * itself.
 */
package com.calravik.retail.android.internal.hms;

import com.huawei.hmf.tasks.Task;
import com.calravik.retail.android.internal.common.Callback;
import com.calravik.retail.android.internal.common.ExceptionMessages;
import com.calravik.retail.android.internal.common.SdkLog;

public class RegistrationFailureCallback implements Callback {
    public final HmsLocationDao.LocationUpdateCallback callback;

    public RegistrationFailureCallback(HmsLocationDao.LocationUpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(Object arg) {
        Task<Void> task = (Task<Void>) arg;
        // A success, or a failure that carries no exception, is passed over in silence.
        if (!task.isSuccessful() && task.getException() != null) {
            String errorMessage = ExceptionMessages.describe(task.getException());
            SdkLog.log(callback.outer.context, "HmsLocationDao", "Failed to register for locations: %s", errorMessage);
        }
    }
}
