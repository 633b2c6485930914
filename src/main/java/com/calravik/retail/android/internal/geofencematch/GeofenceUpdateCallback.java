/*
 * When its result arrives, records whether the update succeeded and runs geofence matching. The
 * scheduler is set active only when the update failed, and matching runs in both cases. On success
 * the status becomes "OK" and distance triggers and beacon monitoring start; on failure the status
 * becomes "DATA_UPDATE_FAILED". An exception skips the rest of the inner block and is logged, yet
 * finishMatchRun still runs, and the finally block closes the section and releases the context.
 */
package com.calravik.retail.android.internal.geofencematch;

import com.calravik.retail.android.internal.background.PageResultCallbacks;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.util.Option;

public class GeofenceUpdateCallback implements PageResultCallbacks.ResultCallback {

    public final GeofenceMatchService service;
    public final Option option;
    public final IntentCallback campaignCall;
    public final CompletionCallback trigger;

    public GeofenceUpdateCallback(final GeofenceMatchService service,
                                  final Option option, final IntentCallback result,
                                  final CompletionCallback trigger) {
        this.service = service;
        this.option = option;
        this.campaignCall = result;
        this.trigger = trigger;
    }

    @Override
    public void onResult(final boolean success,
                         final Option<Trigger> opt) {
        try {
            try {
                service.scheduler.setActive(!success);
                // match and offer notifications
                GeofenceMatchService.matchGeofences(service, option, campaignCall, opt);

                // Status and the follow-up registrations come after matching, so an exception from
                // matchGeofences leaves failureStatus unchanged and starts neither distance
                // triggers nor beacon monitoring.
                if (success) {
                    service.failureStatus.status = "OK";
                    service.registerDistanceTrigger(campaignCall, opt);
                    service.beaconService.startMonitoring(campaignCall, opt);
                } else {
                    service.failureStatus.status = "DATA_UPDATE_FAILED";
                }
            } catch (final Exception err) {
                SdkLog.log(service.context, "GeofenceMatchService",
                        "Error during update and checking for matches", err);
            }

            service.finishMatchRun(Boolean.TRUE, trigger, campaignCall);
        } finally {
            campaignCall.end("GeofenceMatchService_performDataUpdate");
            service.operationTracker.releaseContext(opt);
        }

    }
}
