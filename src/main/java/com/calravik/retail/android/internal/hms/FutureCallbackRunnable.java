package com.calravik.retail.android.internal.hms;

import com.google.common.util.concurrent.ListenableFuture;
import com.calravik.retail.android.internal.common.Callback;

// Generic callback class for a completed future, similar to the OnCompleteListener in HMS, but here for workmanager
public class FutureCallbackRunnable implements Runnable {

  public final ListenableFuture future;
  public final Callback callback;

  public FutureCallbackRunnable(HmsTaskDispatcher dispatcher, final Callback callback, final ListenableFuture future) {
    this.callback = callback;
    this.future = future;
  }

  @Override
  public void run() {
    // The callback receives the future itself rather than its value, so it must call get() and
    // handle failure itself.
    callback.onResult(this.future);
  }
}
