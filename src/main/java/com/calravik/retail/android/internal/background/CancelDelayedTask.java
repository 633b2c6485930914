/*
 * Withdraws a pending enqueueDelayed call. It runs as an operation on the runner's worker thread,
 * drops the delayed runnable from delayedTasks and unposts it.
 */
package com.calravik.retail.android.internal.background;

public class CancelDelayedTask implements DatabaseOperation {
    public final DatabaseThreadRunner runner;
    public final DatabaseOperation task;

    public CancelDelayedTask(final DatabaseThreadRunner runner, final DatabaseOperation task) {
        this.runner = runner;
        this.task = task;
    }

    @Override
    public void execute() {
        final Runnable delayedTask = runner.delayedTasks.remove(task);
        // If the runnable has already fired, the operation it queued still runs.
        if (delayedTask != null) {
            runner.handler.removeCallbacks(delayedTask);
        }
    }
}
