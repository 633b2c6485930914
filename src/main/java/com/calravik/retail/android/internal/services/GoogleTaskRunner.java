/*
 * Moves Google Play services Task results onto the SDK's database thread queue. runApiTask first
 * checks that the Google API is available. It then either starts the requested call or builds a
 * failed Task, and on every path passes it to runTask. runTask waits for completion and enqueues
 * the callback on the DatabaseThreadRunner, so a caller gets one result on that queue once the
 * availability check completes.
 */
package com.calravik.retail.android.internal.services;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.HasApiKey;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.intents.Dispatcher;
import com.calravik.retail.android.internal.background.DatabaseThreadRunner;
import com.calravik.retail.android.internal.background.QueueEntry;
import com.calravik.retail.android.internal.common.Callback;
import com.calravik.retail.android.internal.common.Function;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.common.Preconditions;

/**
 * Provides API methods that enable pushing Task instances into a DatabaseThreadRunner
 *
 */
public final class GoogleTaskRunner {
    /**
     * Both runTask and ThreadExecutor cast this to DatabaseThreadRunner, so it must be one at
     * runtime.
     */
    public final Dispatcher dispatcher;

    public final Context context;

    public GoogleTaskRunner(Context context, Dispatcher dispatcher) {
        Preconditions.checkNotNull(dispatcher);

        this.context = context;
        this.dispatcher = dispatcher;
    }

    // runs the given callback on the database thread runner once the task completes
    public <T> void runTask(final Task<T> task, final Callback<Task<T>> callback) {
        // addOnCompleteListener without an executor calls back on the main thread. Enqueuing from
        // there moves the callback's work onto the database queue.
        task.addOnCompleteListener(new OnCompleteListener<T>() {
            @Override
            public void onComplete(final Task<T> task) {
                // Ensure that callback has a name for debug reasons
                final String callbackName = callback.getClass().getName();

                // Ensure that we use the database thread runner instead of the other thread to run the callback
                ((DatabaseThreadRunner) dispatcher).enqueue(new QueueEntry() {
                    @Override
                    public String name() {
                        // The entry is labelled with the callback's class name, for example the
                        // enclosing class name with a "$1" suffix for an anonymous callback.
                        return "GoogleDatabaseThreadRunnerAdapter:" + callbackName;
                    }

                    @Override
                    public void execute() {
                        callback.onResult(task);
                    }
                });
            }
        });
    }

    public <A extends HasApiKey<?>, T> void runApiTask(final A api, final Function<A, Task<T>> function, final Callback<Task<T>> callback) {
        Task<Void> availability = GoogleApiAvailability.getInstance().checkApiAvailability(api);
        availability.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> availabilityTask) {
                Task<T> result;

                try {
                    // A failed availability check without an exception still becomes a failed
                    // Task, so the callback always receives a Task.
                    if (availabilityTask.isSuccessful()) {
                        result = function.apply(api);
                    } else {
                        Exception e = availabilityTask.getException();

                        if (e != null) {
                            result = Tasks.forException(e);
                        } else {
                            result = Tasks.forException(new IllegalStateException("Unexpected failure"));
                        }
                    }
                } catch (Exception e) {
                    // Exceptions thrown while starting the call are logged and wrapped too, so
                    // callbacks that release tokens still run.
                    SdkLog.logError(context, "GoogleThreadRunner", "Failed to run API task", e);
                    result = Tasks.forException(e);
                }

                runTask(result, callback);
            }
        });
    }
}
