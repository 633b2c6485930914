/*
 * Runnable that passes the stored ListenableFuture object itself, not its result, to the callback
 * when run.
 */
package com.calravik.retail.android.internal.services;

import com.google.common.util.concurrent.ListenableFuture;
import com.calravik.retail.android.internal.common.Callback;

public class ListenableFutureRunnable implements Runnable {
    public final Callback callback;
    public final ListenableFuture future;

    public ListenableFutureRunnable(GoogleTaskRunner taskRunner, Callback callback, ListenableFuture future) {
        this.callback = callback;
        this.future = future;
    }

    @Override
    public void run() {
        // The raw Callback type means the future is passed unchecked.
        callback.onResult(future);
    }
}
