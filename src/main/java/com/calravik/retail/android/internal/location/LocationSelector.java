package com.calravik.retail.android.internal.location;

import android.location.Location;

import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Collection;

/**
 * Selects the best location among multiple possible locations.
 */
public final class LocationSelector {
  public final Clock clock;
  public final int maxAgeMillis;

  public LocationSelector(Clock clock, boolean isDebugBuild, int defaultMaxAgeSeconds, int maxAgeMillis) {
    this.clock = clock;
    this.maxAgeMillis = maxAgeMillis;
  }

  /**
   * Filter provided locations removing too old and too imprecise objects then return best precise location.
   * @param locations List of location to select best one in
   * @param desiredAccuracy The largest accuracy radius a chosen location may have
   * @return Best location or None if there are no useful ones
   */
  public Option<LocationFix> selectBest(
      final Collection<Location> locations,
      final float desiredAccuracy
  ) {
    // An empty collection returns None without reading the clock.
    if (locations.isEmpty()) {
      return None.getInstance();
    }

    final long timeNow = clock.utcCalendar().getTimeInMillis();
    Location best = null;

    for (Location location : locations) {
      if (location == null) {
        continue;
      }

      // Skip locations that are too old.
      long timeDeltaMillis = Math.abs(location.getTime() - timeNow);
      if (timeDeltaMillis > maxAgeMillis) {
        long seconds = timeDeltaMillis / 1000;
        continue;
      }

      // Only accuracy strictly above desiredAccuracy is rejected; equal values pass.
      if (location.getAccuracy() > desiredAccuracy) {
        continue;
      }

      // Select most accurate source.
      if (best == null
          || best.getAccuracy() > location.getAccuracy()) {
        best = location;
      }
    }

    // Every entry was null, too old or too imprecise.
    if (best == null) {
      return None.getInstance();
    }

    LocationFix result = new LocationFix(
        best.getLatitude(),
        best.getLongitude(),
        best.getAccuracy()
    );

    return new Some<>(result);
  }

}
