/*
 * Broadcasts a single addon action to receivers inside the app's own package, after
 * PlotAddon.prepare has run on the same context.
 */
package com.calravik.retail.android.internal.broadcast;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.PlotAddon;
import com.calravik.retail.android.internal.common.ActionNames;

/**
 * Sends an addon action to the addons within the app's package.
 */
public class AddonActionRunnable implements Runnable {
    public final String action;
    public final Context context;

    public AddonActionRunnable(final Context context, final String action) {
        this.context = context;
        this.action = action;
    }

    @Override
    public void run() {
        PlotAddon.prepare(context);

        // The raw action name is turned into the actual intent action by ActionNames.getAction
        // using the context.
        Intent intent = new Intent(ActionNames.getAction(
            context, action));
        // Setting the package limits delivery to receivers in this app's package.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
