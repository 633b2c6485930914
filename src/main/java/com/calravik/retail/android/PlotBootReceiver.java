package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.broadcast.BroadcastDispatcher;
import com.calravik.retail.android.internal.broadcast.ComponentRegistry;
import com.calravik.retail.android.internal.platform.PreferencesStore;

/**
 * Starts the SDK again after a reboot, and on the broadcasts that BroadcastForwarder wraps for it
 * (action com.calravik.wrapped): it puts the periodic work back and, when the SDK is enabled,
 * restarts its monitoring.
 */
public class PlotBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentRegistry.getPlotInstance(context);
        BroadcastDispatcher.handleBroadcast("PlotBootReceiver", context,
                new Intent("com.calravik.work-initialize", null, context, PlotBroadcastHandler.class));
        // Only an SDK that was enabled is restarted; one that was never enabled or was stopped stays off.
        PreferencesStore preferences = (PreferencesStore) ComponentRegistry.instance.getPreferences();
        if (preferences.isServiceEnabled().getOrElse(Boolean.FALSE)) {
            BroadcastDispatcher.handleBroadcast("PlotBootReceiver", context,
                    new Intent("com.calravik.internal.start_service", null, context, PlotBroadcastHandler.class));
        }
    }
}
