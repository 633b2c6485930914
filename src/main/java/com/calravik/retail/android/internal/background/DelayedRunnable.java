package com.calravik.retail.android.internal.background;

import com.calravik.retail.android.internal.platform.PreferencesStore;

/**
 * Task that reschedules itself every five seconds and runs the callback while the service is enabled.
 */
public class DelayedRunnable implements DatabaseOperation {
    public final BackgroundController controller;
    public final Runnable callback;

    public DelayedRunnable(BackgroundController controller, Runnable callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public void execute() {
        ((DatabaseThreadRunner) controller.scheduler).enqueueDelayed(new DelayedRunnable(controller, callback), 5 * 1000);

        // A missing setting counts as disabled.
        if (((PreferencesStore) controller.settings).isServiceEnabled().getOrElse(Boolean.FALSE)) {
            callback.run();
        }
    }
}
