/*
 * Defines the callback that receives an optional LocationFix, and LocationRequestHandler, which
 * gathers updates for one request and reports to the callback at most once. The constructor
 * schedules timeoutListener on the DatabaseThreadRunner. onLocations keeps the most accurate fix
 * and finishes early at accuracy 100 or better, while onLocation keeps a separate fallback fix.
 * complete is reached from the timeout or that shortcut. It cancels the timeout, gives the
 * callback bestResult, or fallbackResult when bestResult is empty, and then runs completion.
 */
package com.calravik.retail.android.internal.location;

import android.location.Location;

import com.calravik.retail.android.internal.background.CancelDelayedTask;
import com.calravik.retail.android.internal.background.DatabaseOperation;
import com.calravik.retail.android.internal.background.DatabaseThreadRunner;
import com.calravik.retail.android.internal.common.ListValidator;
import com.calravik.retail.android.internal.common.Preconditions;
import com.calravik.retail.android.internal.intents.Dispatcher;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collections;
import java.util.List;

public interface LocationRequestCallback {

  void onResult(Option<LocationFix> location);

  final class LocationRequestHandler {
    public final LocationSelector selector;
    public final Dispatcher scheduler;
    public final DatabaseOperation timeoutListener = new DatabaseOperation() {
      @Override
      public void execute() {
        complete();
      }
    };

    /**
     * Guards the hand-off of callback and completion, so concurrent complete calls take each of
     * them at most once.
     */
    public final Object lock = new Object();

    public LocationRequestCallback callback;
    public Runnable completion;
    /**
     * bestResult is set only by onLocations and fallbackResult only by onLocation; both start as
     * None.
     */
    public Option<LocationFix> bestResult = None.getInstance();
    public Option<LocationFix> fallbackResult = None.getInstance();

    public LocationRequestHandler(
        final LocationSelector selector,
        final Dispatcher scheduler,
        final LocationRequestCallback callback,
        final Runnable completion,
        int timeoutMillis
    ) {
      Preconditions.notNull(selector);
      Preconditions.notNull(callback);
      Preconditions.notNull(completion);

      this.selector = selector;
      this.callback = callback;
      this.completion = completion;
      // scheduler must be a DatabaseThreadRunner, because both this constructor and complete cast
      // it.
      this.scheduler = scheduler;

      ((DatabaseThreadRunner) scheduler).enqueueDelayed(timeoutListener, timeoutMillis);
    }

    public void onLocation(Location location) {
      // Fallback.
      if (location == null) {
        return;
      }

      List<Location> locations = Collections.singletonList(location);

      final Option<LocationFix> fallback = fallbackResult;
      // The fallback's own accuracy is the limit, so a new fix replaces it unless it is less
      // accurate or too old; a fallback at 50 and a new fix at 80 leaves 50.
      final Option<LocationFix> best = selector.selectBest(
          locations,
          fallback.isEmpty() ? Float.MAX_VALUE : fallback.get().accuracy
      );
      fallbackResult = best.orElse(fallback);
    }

    public void onLocations(final List<Location> locations) {
      // Ignore results after completion.
      if (callback == null) {
        return;
      }

      ListValidator.validate(locations);

      // Get best result.
      final Option<LocationFix> best = selector.selectBest(
          locations,
          bestResult.isEmpty() ? Float.MAX_VALUE : bestResult.get().accuracy
      );

      // If the merged best accuracy is 100 or less, for example 40, the request completes now; at
      // 150 it waits for more updates or the timeout.
      bestResult = best.orElse(bestResult);

      // Shortcut, if the accuracy is good enough, don't wait for the timeout.
      if (!bestResult.isEmpty() && bestResult.get().accuracy <= 100) {
        float accuracy = bestResult.get().accuracy;
        complete();
      }
    }

    /**
     * Runs from the timeout task or from the accuracy shortcut in onLocations.
     */
    public void complete() {
      // Only call once.
      if (callback == null) {
        return;
      }

      DatabaseThreadRunner runner = (DatabaseThreadRunner) scheduler;
      // The cancel goes through the runner's queue, so an early completion stops the delayed
      // timeout from running later.
      runner.enqueue(new CancelDelayedTask(runner, timeoutListener));

      LocationRequestCallback tmp = null;
      Runnable tmpCompletion = null;

      synchronized (lock) {
        if (callback != null) {
          tmp = callback;
          callback = null;
        }

        if (completion != null) {
          tmpCompletion = completion;
          completion = null;
        }
      }

      // The callback runs outside the lock and receives None if neither result was set.
      if (tmp != null) {
        tmp.onResult(bestResult.orElse(fallbackResult));
      }

      // completion runs only after the callback has received its result.
      if (tmpCompletion != null) {
        tmpCompletion.run();
      }
    }
  }
}
