/*
 * A receiver that re-sends whatever intent it receives to PlotBootReceiver. The received intent
 * travels as the "inner-intent" extra of a new explicit intent with the action
 * "com.calravik.wrapped".
 */
package com.calravik.retail.android.internal.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.PlotBootReceiver;
import com.calravik.retail.android.internal.common.SdkLog;

/**
 * BroadcastReceiver that forwards the received intent to PlotBootReceiver,
 * wrapped in an intent with the action com.calravik.wrapped.
 */
public class BroadcastForwarder extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent receivedIntent) {
        try {
            Intent outerIntent = new Intent();
            // The explicit class means only PlotBootReceiver in this app receives the wrapper.
            outerIntent.setClass(context, PlotBootReceiver.class);
            outerIntent.setAction("com.calravik.wrapped");
            // The received intent is carried whole, with its action and extras, so the target can
            // unwrap it.
            outerIntent.putExtra("inner-intent", receivedIntent);
            context.sendBroadcast(outerIntent);
        } catch (Exception e) {
            // Send failures are logged and not rethrown out of onReceive.
            SdkLog.logError(
                context, "BackgroundBroadcast", "Failed to send background broadcast", e);
        }
    }
}
