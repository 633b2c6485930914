package com.calravik.retail.android.internal.fallback;

import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.location.LocationCallback2;
import com.calravik.retail.android.internal.model.Location2;
import com.calravik.retail.android.internal.util.Option;

/**
 * Ends the FallbackSlcTrigger work begun in handleIntent whatever the result. The finally block
 * makes end run even if reading the result throws.
 */
public class FallbackSlcCallback implements LocationCallback2 {
  public final IntentCallback completionCallback;

  public FallbackSlcCallback(FallbackSlcScheduler fallbackSlcScheduler,
                             IntentCallback completionCallback) {
    this.completionCallback = completionCallback;
  }

  @Override
  public void onResult(Option<Location2> location) {
    try {
      location.isEmpty();
    } finally {
      completionCallback.end("FallbackSlcTrigger");
    }
  }
}
