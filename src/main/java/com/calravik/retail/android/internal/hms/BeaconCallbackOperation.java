/*
 * Reports one batch of beacon changes that HmsBeaconHandler collected during its delay window. It
 * first drops from the lost set any beacon that was also found. It then hands copies of both sets
 * to the listener, passes the live sets to notifyBeaconChanges, and clears them for the next
 * batch. In a finally block it ends the trigger span and nulls the handler's callback, so a later
 * intent can schedule a new report.
 */
package com.calravik.retail.android.internal.hms;

import com.calravik.retail.android.internal.background.DatabaseOperation;
import com.calravik.retail.android.internal.common.ExceptionMessages;

import java.util.ArrayList;

public class BeaconCallbackOperation implements DatabaseOperation {
    public final HmsBeaconHandler handler;

    public BeaconCallbackOperation(HmsBeaconHandler handler) {
        this.handler = handler;
    }

    @Override
    public void execute() {
        try {
            // The result of describe is discarded here and after the removal below.
            ExceptionMessages.describe(handler.foundBeacons);

            // Beacons found again in this batch are not reported as lost.
            handler.lostBeacons.removeAll(handler.foundBeacons);

            ExceptionMessages.describe(handler.lostBeacons);

            // The listener gets copies because both sets are cleared at the end of this method.
            handler.listener.onBeaconTriggers(new ArrayList<>(handler.foundBeacons), new ArrayList<>(handler.lostBeacons),
                    handler.callback);

            handler.notifyBeaconChanges(handler.foundBeacons, handler.lostBeacons,
                    handler.context, handler.callback);

            handler.foundBeacons.clear();
            handler.lostBeacons.clear();
        } finally {
            // This matches the begin in HmsBeaconHandler.handleIntent. Setting callback to null
            // next is the signal that no report is pending, so it must happen even if reporting
            // threw.
            handler.callback.end("HmsBeaconMonitoring_trigger");
            handler.callback = null;
        }
    }
}
