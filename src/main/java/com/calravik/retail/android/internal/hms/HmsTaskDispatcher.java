/*
 * Moves HMS Task completions onto the SDK's database thread. runOnTaskComplete adds a completion
 * listener that does no work itself; it only queues the callback on the wrapped Dispatcher, which
 * must be a DatabaseThreadRunner.
 */
package com.calravik.retail.android.internal.hms;

import android.content.Context;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.calravik.retail.android.internal.background.DatabaseThreadRunner;
import com.calravik.retail.android.internal.background.QueueEntry;
import com.calravik.retail.android.internal.intents.Dispatcher;
import com.calravik.retail.android.internal.common.Callback;
import com.calravik.retail.android.internal.common.Preconditions;

/**
 * Wrapper for the HMS Task include Plot Threading model
 */
public final class HmsTaskDispatcher {

  /**
   * DatabaseThreadExecutor reads this field too, so both queue onto the same runner.
   */
  public final Dispatcher threadRunner;

  public HmsTaskDispatcher(final Context context, final Dispatcher threadRunner) {
    Preconditions.checkNotNull(threadRunner);
    this.threadRunner = threadRunner;
  }

  public <T> void runOnTaskComplete(final Task<T> task, final Callback<Task<T>> callback) {
    task.addOnCompleteListener(new OnCompleteListener<T>() {
      @Override
      public void onComplete(final Task<T> t) {
        ((DatabaseThreadRunner) threadRunner).enqueue(new QueueEntry() {
          @Override
          public String name() {
            return "HmsDatabaseThreadRunnerAdapter:" + callback.getClass().getName();
          }

          @Override
          public void execute() {
            // The callback receives the completed task, whether it succeeded or failed, and must
            // check the outcome itself.
            callback.onResult(t);
          }
        });
      }
    });

  }
}
