/*
 * Supplies the HMS implementation of geofence monitoring to the GeofenceMonitoringService base
 * class. runTask lazily creates the HMS geofence service and deletes every geofence registered
 * under the base class's PendingIntent. It hands the resulting task to the task dispatcher, which
 * passes it to the callback. createRegion builds the HMS Geofence objects that the base class
 * presumably registers.
 */
package com.calravik.retail.android.internal.hms;

import android.app.PendingIntent;
import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.Geofence;
import com.huawei.hms.location.GeofenceService;
import com.huawei.hms.location.LocationServices;
import com.calravik.retail.android.internal.background.IntentContext;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.common.Callback;
import com.calravik.retail.android.internal.common.PermissionManager;
import com.calravik.retail.android.internal.common.Preconditions;

public class HmsGeofenceMonitoringService extends GeofenceMonitoringService {
    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day of validity for each geofence built by
     * createRegion.
     */
    public static final Long validContinueTime = 86400000L;
    public final Context context;
    public ServiceHolder serviceHolder;
    public HmsTaskDispatcher taskDispatcher;
    public IntentContext intentContext;

    public HmsGeofenceMonitoringService(Context context, SettingsStore settings, HmsTaskDispatcher taskDispatcher,
                                        PermissionManager permissions, IntentContext intentContext) {
        super(context, settings, permissions, "plot.GeofenceIntentHandler.geofenceTrigger");
        this.context = context;
        this.taskDispatcher = taskDispatcher;
        this.intentContext = intentContext;
    }

    /**
     * The holder is created once and then reused. The delete runs asynchronously, and the callback
     * receives the Task once it completes.
     */
    @Override
    public void runTask(Callback callback) {
        if (serviceHolder == null) {
            serviceHolder = new GeofenceServiceHolder(context, LocationServices.getGeofenceService(context));
        }
        ServiceHolder serviceHolder = this.serviceHolder;
        PendingIntent pendingIntent = getPendingIntent();
        Task<Void> task = ((GeofenceServiceHolder) serviceHolder).service.deleteGeofenceList(pendingIntent);

        taskDispatcher.runOnTaskComplete(task, callback);
    }

    @Override
    public Object createRegion(GeoLocation location, int diameter, boolean inside) {
        // Only two ids are possible, so a new region replaces the earlier one of the same kind
        // rather than accumulating. For example, inside=true gives "loaded_area_big".
        String uniqueId = inside ? "loaded_area_big" : "loaded_area_small";

        // Only exit transitions are requested. The diameter argument is passed unchanged into
        // setRoundArea.
        return new Geofence.Builder()
                .setUniqueId(uniqueId)
                .setRoundArea(location.latitude, location.longitude, diameter)
                .setValidContinueTime(validContinueTime)
                .setConversions(Geofence.EXIT_GEOFENCE_CONVERSION)
                .build();
    }

    public class GeofenceServiceHolder implements ServiceHolder {
        public final GeofenceService service;

        public GeofenceServiceHolder(Context context, GeofenceService service) {
            // Fails fast at construction if the location service could not be obtained.
            Preconditions.checkNotNull(service);

            this.service = service;
        }
    }

    public interface ServiceHolder {}
}
