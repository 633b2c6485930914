/*
 * When its result arrives, runs geofence matching through GeofenceMatchService.matchGeofences
 * whatever the success flag says. A failure in matching is logged and does not stop
 * finishMatchRun. The finally block closes the "GeofenceMatchService_performDataUpdate" section
 * and releases the context even if finishMatchRun throws.
 */
package com.calravik.retail.android.internal.geofencematch;

import com.calravik.retail.android.internal.background.PageResultCallbacks;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.util.Option;

public class GeofenceMatchCallback implements PageResultCallbacks.ResultCallback {

    public final GeofenceMatchService service;
    public final Option option;
    public final IntentCallback campaignCall;
    public final CompletionCallback trigger;

    public GeofenceMatchCallback(final GeofenceMatchService service,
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
            // The inner catch keeps an exception from matching from skipping finishMatchRun; only
            // Exception is caught there.
            try {
                // match and offer notifications
                GeofenceMatchService.matchGeofences(service, option, campaignCall, opt);
            } catch (final Exception err) {
                SdkLog.log(service.context, "GeofenceMatchService",
                        "Error during checking for matches", err);
            }

            service.finishMatchRun(Boolean.TRUE, trigger, campaignCall);
        } finally {
            campaignCall.end("GeofenceMatchService_performDataUpdate");
            service.operationTracker.releaseContext(opt);
        }
    }
}
