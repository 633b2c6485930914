/*
 * Broadcasts the addon init intent, carrying a PlotConfiguration as an extra, to receivers in the
 * app's own package. PlotAddon.prepare runs first. BasicPlotInterfaceFactory schedules this
 * through Plot.executeWhenReady with a cloned configuration.
 */
package com.calravik.retail.android.internal.broadcast;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.PlotAddon;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.internal.common.ActionNames;

/**
 * Sends the addon init broadcast with the Plot configuration within the
 * app's package.
 */
public class AddonInitRunnable implements Runnable {
    public final PlotConfiguration configuration;
    public final Context context;

    public AddonInitRunnable(
            final Context context,
            final PlotConfiguration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    @Override
    public void run() {
        PlotAddon.prepare(context);

        final Intent i1 = new Intent(ActionNames.getAction(
            context, "plot.addon.init"));

        context.getPackageManager().queryBroadcastReceivers(
            i1, 131072);

        // Restricting the package keeps the configuration extra inside this app.
        i1.setPackage(context.getPackageName());
        // The configuration is added under "plot_addon_init", so receivers must read it back with
        // that key.
        i1.putExtra("plot_addon_init", configuration);
        context.sendBroadcast(i1);
    }
}
