/*
 * Adapts the dispatcher's database thread queue to Executor, so that future listeners, such as
 * those added in AndroidXWorkScheduler.observeResult, run there. Each runnable is wrapped in a
 * queue entry that is named after the runnable's class and runs it when executed.
 */
package com.calravik.retail.android.internal.hms;

import com.calravik.retail.android.internal.background.DatabaseThreadRunner;
import com.calravik.retail.android.internal.background.QueueEntry;

import java.util.concurrent.Executor;

public class DatabaseThreadExecutor implements Executor {

  public final HmsTaskDispatcher dispatcher;

  public DatabaseThreadExecutor(final HmsTaskDispatcher dispatcher) {
    this.dispatcher = dispatcher;
  }

  @Override
  public void execute(final Runnable runnable) {
    ((DatabaseThreadRunner) dispatcher.threadRunner).enqueue(new QueueEntry() {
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
