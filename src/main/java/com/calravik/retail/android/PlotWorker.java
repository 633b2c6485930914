package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.calravik.retail.android.internal.broadcast.BroadcastDispatcher;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Runs the SDK's WorkManager jobs: it turns the job's "work-name" (and "plot_execute_work") input
 * into the internal com.calravik.work-trigger intent, which the work scheduler handles on the SDK's
 * worker thread.
 */
public class PlotWorker extends ListenableWorker {
    public PlotWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(completer -> {
            Intent intent = new Intent("com.calravik.work-trigger", null, getApplicationContext(),
                    PlotBroadcastHandler.class);
            intent.putExtra("extra-work-name", getInputData().getString("work-name"));
            intent.putExtra("plot_execute_work", getInputData().getBoolean("plot_execute_work", false));
            // The SDK holds its own wake lock while it handles the intent, so the job is done once
            // the intent is handed on.
            BroadcastDispatcher.handleBroadcast("PlotWorker", getApplicationContext(), intent);
            completer.set(Result.success());
            return "PlotWorker";
        });
    }
}
