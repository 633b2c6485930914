/*
 * Handles completion of a geofence removal task and then starts the add step. On success it builds
 * a GeofenceRequest from the new list and adds it through a lazily created service holder, using
 * the monitoring service's PendingIntent. The add task's completion is handed to the chained
 * callback. On failure it releases the tracker itself and logs, because the chained callback will
 * not run.
 */
package com.calravik.retail.android.internal.hms;

import android.app.PendingIntent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.location.GeofenceRequest;
import com.huawei.hms.location.LocationServices;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.common.Callback;
import com.calravik.retail.android.internal.common.SdkLog;

import java.util.List;

public class GeofenceRegistrationCallback implements Callback {
    public final GeofenceMonitoringService owner;
    public final List geofences;
    public final Callback callback;
    public final IntentCallback tracker;

    public GeofenceRegistrationCallback(GeofenceMonitoringService owner, List geofences, Callback callback, IntentCallback tracker) {
        this.owner = owner;
        this.geofences = geofences;
        this.callback = callback;
        this.tracker = tracker;
    }

    @Override
    public void onResult(Object obj) {
        Task task = (Task)obj;

        if (task.isSuccessful()){
            GeofenceMonitoringService owner = this.owner;
            List geofences = this.geofences;
            Callback callback = this.callback;

            // The owner must be the HMS implementation; any other GeofenceMonitoringService makes
            // this cast throw ClassCastException.
            HmsGeofenceMonitoringService monitoringService = (HmsGeofenceMonitoringService)owner;

            // With no geofences to add, no request is sent. An already completed task with a null
            // result is passed on, so the chained callback still runs and can release its hold.
            if (geofences.isEmpty()) {
                callback.onResult(Tasks.fromResult(null));
            } else {

                GeofenceRequest request = new GeofenceRequest.Builder()
                        .createGeofenceList(geofences)
                        .setInitConversions(0)
                        .build();

                // The holder is created on first use and stored on the service, so later
                // registrations reuse the same geofence service.
                if (monitoringService.serviceHolder == null) {
                    monitoringService.serviceHolder = monitoringService.new GeofenceServiceHolder(monitoringService.context, LocationServices.getGeofenceService(monitoringService.context));
                }
                HmsGeofenceMonitoringService.ServiceHolder geofenceClient = monitoringService.serviceHolder;
                PendingIntent pendingIntent = monitoringService.getPendingIntent();
                Task addTask = ((HmsGeofenceMonitoringService.GeofenceServiceHolder)geofenceClient).service.createGeofenceList(request, pendingIntent);
                // The dispatcher invokes the chained callback when the add task completes,
                // successful or not.
                monitoringService.taskDispatcher.runOnTaskComplete(addTask, callback);
            }

        } else {
            // Only the failure branch releases here; on success the release is left to the chained
            // callback.
            this.tracker.release("AbstractGeofenceMonitoringService_monitorGeofences");
            SdkLog.log(this.owner.context, "AbstractGeofenceMonitoringService", "Failed to remove geofences: %s", task.getException());
        }
    }
}
