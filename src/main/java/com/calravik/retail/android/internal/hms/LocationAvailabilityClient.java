/*
 * Reports the location permission level to a callback synchronously. No permission gives DISABLED
 * with UNDEFINED accuracy; foreground-only permission gives WHEN_IN_USE and background permission
 * gives ALWAYS, both with the accuracy from getAccuracy. The checks go through the
 * PermissionManager cast to PermissionChecker.
 */
package com.calravik.retail.android.internal.hms;

import android.content.Context;

import com.calravik.retail.android.internal.location.BackgroundLocationMode;
import com.calravik.retail.android.internal.location.LocationAccuracy;
import com.calravik.retail.android.internal.location.LocationAccuracyProvider;
import com.calravik.retail.android.internal.location.LocationPermission;
import com.calravik.retail.android.internal.common.Callback;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.common.PermissionChecker;
import com.calravik.retail.android.internal.common.PermissionManager;
import com.calravik.retail.android.internal.common.Preconditions;

public final class LocationAvailabilityClient implements LocationAccuracyProvider {

  public final PermissionManager permissions;
  public final Context context;

  public LocationAvailabilityClient(final Context context, final PermissionManager permissions) {
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(permissions);
    this.context = context;
    this.permissions = permissions;
  }

  @Override
  public void addListener(final Callback<LocationPermission> onLocationPermission) {
    try {
      // Foreground permission is checked first, so background permission on its own never yields
      // ALWAYS.
      if (!((PermissionChecker) permissions).hasPermission()) {
        onLocationPermission.onResult(
            new LocationPermission(BackgroundLocationMode.DISABLED, LocationAccuracy.UNDEFINED));
        return;
      }
      if (!((PermissionChecker) permissions).hasBackgroundPermission()) {
        onLocationPermission.onResult(new LocationPermission(BackgroundLocationMode.WHEN_IN_USE, getAccuracy()));
        return;
      }
      onLocationPermission.onResult(new LocationPermission(BackgroundLocationMode.ALWAYS, getAccuracy()));
    } catch (Exception e) {
      // Any exception, including one from getAccuracy or the cast, is reported as DISABLED with
      // UNDEFINED accuracy instead of propagating.
      SdkLog.log(context, "DeviceLocationAvailabilityClient", "Failed to determine whether state is enabled", e);
      onLocationPermission.onResult(
          new LocationPermission(BackgroundLocationMode.DISABLED, LocationAccuracy.UNDEFINED));
    }
  }

  @Override
  public PermissionManager getContextHolder() {
    // Returns the same PermissionManager that the checks use.
    return permissions;
  }

}
