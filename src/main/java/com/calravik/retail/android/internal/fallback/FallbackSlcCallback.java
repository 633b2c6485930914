package com.calravik.retail.android.internal.fallback;

import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.location.LocationRequestCallback;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.util.Option;

/**
 * Hands the fallback SLC's location to the scheduler, which tells the matcher of a significant
 * move, and ends the FallbackSlcTrigger work begun in handleIntent whatever the result. The
 * finally block makes end run even if handing it on throws.
 */
public class FallbackSlcCallback implements LocationRequestCallback {
  public final FallbackSlcScheduler scheduler;
  public final IntentCallback completionCallback;

  public FallbackSlcCallback(FallbackSlcScheduler fallbackSlcScheduler,
                             IntentCallback completionCallback) {
    this.scheduler = fallbackSlcScheduler;
    this.completionCallback = completionCallback;
  }

  @Override
  public void onResult(Option<LocationFix> location) {
    try {
      scheduler.onLocationUpdate(location, completionCallback, scheduler.connection.getDatabase());
    } finally {
      completionCallback.end("FallbackSlcTrigger");
    }
  }
}
