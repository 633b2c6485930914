/*
 * Runs one settings timer action. It opens a named callback, creates a foreground Trigger context
 * in the owner's registry and passes both to the plugin controller. A finally block ends the
 * callback and releases the context, so both are closed even if the request throws.
 */
package com.calravik.retail.android.internal.background;

import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.geofencematch.CompletionCallback;
import com.calravik.retail.android.internal.support.ServiceProvider;
import com.calravik.retail.android.internal.util.Option;

public class SettingsTimerTask implements Runnable {
    public final SettingsHandler owner;

    public SettingsTimerTask(SettingsHandler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Both casts require the owner's logger and lifecycleManager to be these concrete types; a
        // ClassCastException here happens before the try, so nothing needs releasing.
        IntentCallback timerAction = ((ServiceProvider) owner.logger).createCallback("SettingsService_createTimerAction");
        Option<Trigger> ctx = ((PlotContextRegistry) owner.lifecycleManager).createContext(TriggerSource.TRIGGER_FOREGROUND, "", SettingsTimerTask.class);
        try {
            owner.pluginController.onRequest(timerAction, ctx, CompletionCallback.noOp);
        } finally {
            timerAction.end("SettingsService_createTimerAction");
            ((PlotContextRegistry) owner.lifecycleManager).releaseContext(ctx);
        }
    }
}
