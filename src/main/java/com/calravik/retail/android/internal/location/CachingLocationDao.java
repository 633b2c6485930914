/*
 * Wraps another LocationRequester so that requests within ten seconds of the last fetch share one
 * underlying request. requestLocation first reads PLOT_SERVICE_ENABLED and answers None when it is
 * false. Otherwise it either starts a fetch into a fresh CachedLocationEntry or reuses the current
 * one. That entry answers callers at once after its result has arrived, or queues them and
 * notifies them all when the result comes. lastFetchTime and cachedEntry carry this state from one
 * call to the next.
 */
package com.calravik.retail.android.internal.location;

import android.content.Context;

import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CachingLocationDao implements LocationRequester {
  /**
   * Zero means nothing has been fetched yet, which forces the first request to fetch.
   */
  public long lastFetchTime = 0;
  public final Clock locationManager;
  public final LocationRequester source;
  public final SettingsStore configStore;
  public final Context context;
  // 10 sec.
  private static final int MIN_FORCE_FETCH_TIME_DELTA = 10 * 1000;
  public CachedLocationEntry cachedEntry;

  public CachingLocationDao(
      Clock locationManager,
      LocationRequester source,
      SettingsStore configStore,
      Context context
  ) {
    this.locationManager = locationManager;
    this.source = source;
    this.configStore = configStore;
    this.context = context;
  }
  @Override
  public void requestLocation(LocationRequestCallback callback, Option<Trigger> trigger) {

    // A missing setting counts as enabled.
    boolean enabled = (Boolean) configStore
        .getSetting("PLOT_SERVICE_ENABLED").getOrElse(Boolean.TRUE);
    if (!enabled) {
      SdkLog.warn(context, trigger, "CachingLocationDao", "There was request for location but Plot is disabled.");
      callback.onResult(None.getInstance());
      return;
    }

    boolean fetch = false;
    final long now = new Date().getTime();
    // With the last fetch at 1,000 ms and now at 12,000 ms, the gap is 11,000 > 10,000, so a new
    // fetch starts; Math.abs also forces a fetch if the clock moved back by more than ten seconds.
    if (lastFetchTime == 0 || Math.abs(now - lastFetchTime) > MIN_FORCE_FETCH_TIME_DELTA) {
      fetch = true;
    }

    if (fetch) {
      // The entry exists before source is called, so a synchronous answer from source lands in it
      // and the check below answers the caller directly.
      cachedEntry = new CachedLocationEntry();
      source.requestLocation(cachedEntry, trigger);
      lastFetchTime = now;
    }

    // ready separates a delivered result, which may itself be None, from one still pending.
    if (this.cachedEntry.ready)
      callback.onResult(cachedEntry.result);
    else
      this.cachedEntry.pending.add(callback);
  }

  public static class CachedLocationEntry implements LocationRequestCallback {
    public Option<LocationFix> result;
    public boolean ready;
    public List<LocationRequestCallback> pending = new ArrayList<>();

    @Override
    public void onResult(Option<LocationFix> location) {
      result = location;
      ready = true;
      // Queued callbacks get the result in arrival order, then the list is cleared so a repeated
      // onResult does not notify them again.
      for (LocationRequestCallback callback : pending) {
        callback.onResult(location);
      }
      pending.clear();
    }
  }
}
