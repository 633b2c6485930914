package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.broadcast.BroadcastDispatcher;

/**
 * Receives the SDK's own explicit broadcasts (alarms, location updates, notification taps) and
 * hands each to the handler registered for its action.
 */
public class PlotBroadcastHandler extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BroadcastDispatcher.handleBroadcast("PlotBroadcastHandler", context, intent);
    }
}
