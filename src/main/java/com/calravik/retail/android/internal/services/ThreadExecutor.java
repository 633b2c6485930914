/*
 * Wraps the database thread queue as a java.util.concurrent.Executor, so any API that accepts an
 * Executor runs its work on that queue. Each runnable becomes a queue entry named after its class,
 * in the same style as GoogleTaskRunner's entries.
 */
package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.background.DatabaseThreadRunner;
import com.calravik.retail.android.internal.background.QueueEntry;

import java.util.concurrent.Executor;

/**
 * Executor that runs the given runnables on the database thread runner
 *
 */
public class ThreadExecutor implements Executor {
    public final GoogleTaskRunner taskRunner;

    public ThreadExecutor(GoogleTaskRunner taskRunner) {
        this.taskRunner = taskRunner;
    }

    @Override
    public void execute(final Runnable runnable) {
        ((DatabaseThreadRunner) taskRunner.dispatcher).enqueue(new QueueEntry() {
            @Override
            public String name() {
                return "Executor:" + runnable.getClass().getName();
            }

            @Override
            public void execute() {
                runnable.run();
            }
        });
    }
}
