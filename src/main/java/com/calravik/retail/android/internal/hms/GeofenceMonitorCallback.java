/*
 * Completion callback for a geofence add task: it releases the tracker hold under the
 * monitorGeofences tag in both outcomes and logs the exception when the task failed.
 */
package com.calravik.retail.android.internal.hms;

import com.huawei.hmf.tasks.Task;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.common.Callback;
import com.calravik.retail.android.internal.common.SdkLog;

import java.util.List;

public class GeofenceMonitorCallback implements Callback {
    public final GeofenceMonitoringService owner;
    public final IntentCallback tracker;
    public final List geofences;


    public GeofenceMonitorCallback(GeofenceMonitoringService service, IntentCallback tracker, List geofences) {
        this.owner = service;
        this.tracker = tracker;
        this.geofences = geofences;
    }

    @Override
    public void onResult(Object result) {
        Task task = (Task)result;
        // Released before the outcome check, so the hold ends whether the add succeeded or not.
        // The tag must match the one released on GeofenceRegistrationCallback's failure path.
        this.tracker.release("AbstractGeofenceMonitoringService_monitorGeofences");
        if (task.isSuccessful()) {
            geofences.size();
        } else {
            // The exception goes in an Object array that supplies the single %s argument.
            SdkLog.log(owner.context, "AbstractGeofenceMonitoringService", "Failed to start monitoring for geofences: %s", new Object[] {task.getException()});
        }
    }
}
