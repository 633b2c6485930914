/*
 * Applies one queued fix, on the Dispatcher, to the request handler of the listener that received
 * it.
 */
package com.calravik.retail.android.internal.fallback;

import android.location.Location;

import com.calravik.retail.android.internal.background.DatabaseOperation;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.location.LocationRequestCallback;

import java.util.Collections;

public class LocationUpdateTask implements DatabaseOperation {
  public final FallbackLocationDao.LocationUpdateListener listener;
  public final Location location;

  public LocationUpdateTask(FallbackLocationDao.LocationUpdateListener listener, Location location) {
    this.listener = listener;
    this.location = location;
  }

  @Override
  public void execute() {
    try {
      FallbackLocationDao.LocationUpdateListener l = this.listener;
      Location location = this.location;
      // The handler is read when the task runs; if none is set, the fix is dropped. Any exception
      // is logged with the DAO's context and not rethrown to the Dispatcher.
      LocationRequestCallback.LocationRequestHandler callback = l.callback;
      if (callback != null) {
        callback.onLocations(Collections.singletonList(location));
      }
    } catch (Exception e) {
      SdkLog.log(listener.outer.context, "FallbackLocationDao", "Unexpected error after location change", e);
    }
  }
}
