/*
 * Serves one-shot location requests from Android's LocationManager and reports the app's location
 * permission state. requestLocation first gives the last known network and GPS fixes to a
 * LocationRequestHandler. If that does not finish the request, it arms a LocationUpdateListener,
 * registers it with the network and passive providers, and can also inject a test fix. Each fix
 * the listener receives is wrapped in a LocationUpdateTask and queued on the shared Dispatcher,
 * which passes it to the handler. The stop runnable given to the handler unregisters the listener.
 */
package com.calravik.retail.android.internal.fallback;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.calravik.retail.android.internal.common.Callback;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.common.PermissionManager;
import com.calravik.retail.android.internal.intents.Dispatcher;
import com.calravik.retail.android.internal.location.BackgroundLocationMode;
import com.calravik.retail.android.internal.location.LocationAccuracy;
import com.calravik.retail.android.internal.location.LocationAccuracyProvider;
import com.calravik.retail.android.internal.location.LocationRequestCallback;
import com.calravik.retail.android.internal.location.LocationPermission;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.location.LocationSelector;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public final class FallbackLocationDao implements LocationAccuracyProvider, LocationRequester {
  public final LocationManager locationManager;
  public final Clock clock;
  public final Context context;
  public final LocationSelector locationSelector;
  public final Dispatcher executor;
  public final PermissionManager permissionChecker;
  public final boolean sendTestLocation;
  public final int timeoutSeconds;

  public FallbackLocationDao(LocationManager locationManager, Clock clock, Context context,
                             LocationSelector locationSelector, Dispatcher executor,
                             PermissionManager permissionChecker, boolean sendTestLocation, int timeoutSeconds) {
    this.locationManager = locationManager;
    this.clock = clock;
    this.context = context;
    this.locationSelector = locationSelector;
    this.executor = executor;
    this.permissionChecker = permissionChecker;
    this.sendTestLocation = sendTestLocation;
    this.timeoutSeconds = timeoutSeconds;
  }

  @Override
  public void requestLocation(LocationRequestCallback callback, Option<Trigger> context) {
    // Without location permission the callback gets None at once, and no provider is touched.
    if (!permissionChecker.hasLocationPermission()) {
      SdkLog.log(this.context, context, "FallbackLocationDao", "No permission granted for using location services.");
      callback.onResult(None.<LocationFix>getInstance());
      return;
    }

    // Each request gets its own listener, so removing one request's updates leaves other requests
    // registered.
    final LocationUpdateListener listener = new LocationUpdateListener();

    // This runnable is handed to the handler as its stop action. A failure to remove updates is
    // logged, not thrown.
    Runnable stopRunnable = new Runnable() {
      @Override
      public void run() {
        try {
          locationManager.removeUpdates(listener);
        } catch (Exception e) {
          SdkLog.log(FallbackLocationDao.this.context, "FallbackLocationDao", "Failed to stop monitoring for locations", e);
        }
      }
    };

    // timeoutSeconds is converted to milliseconds here, so 30 becomes 30000.
    LocationRequestCallback.LocationRequestHandler handler = new LocationRequestCallback.LocationRequestHandler(locationSelector, executor, callback, stopRunnable, timeoutSeconds * 1000);


    // Only enabled providers are asked for a last known fix. A disabled or absent provider adds
    // null to the list passed below.
    List<String> supportedProviders = locationManager.getProviders(true);
    Location network = supportedProviders.contains(LocationManager.NETWORK_PROVIDER) ? locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
    Location gps = supportedProviders.contains(LocationManager.GPS_PROVIDER) ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;

    handler.onLocations(Arrays.asList(network, gps));

    // The last known locations may already have finished the request
    if (handler.callback == null) {
      return;
    }

    // The callback is set before any provider is registered, so the first queued
    // LocationUpdateTask already finds a handler.
    listener.callback = handler;

    try {
      boolean monitoringStarted = false;

      // Live updates come from the network and passive providers with zero minimum time and
      // distance, so every fix the system offers is queued.
      if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
        monitoringStarted = true;
      }

      if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, listener);
        monitoringStarted = true;
      }

      // The synthetic fix counts as monitoring, so the request waits for it instead of completing
      // empty.
      if (sendTestLocation) {
        listener.sendTestLocation();
        monitoringStarted = true;
      }

      // With nothing registered no fix can arrive, so the request is completed now rather than
      // left open until the timeout.
      if (!monitoringStarted) {
        handler.complete();
      }
    } catch (Exception e) {
      // A failure while registering, such as a SecurityException, also completes the request at
      // once instead of leaving it open.
      handler.complete();
    }
  }

  @Override
  public PermissionManager getContextHolder() {
    return permissionChecker;
  }

  /**
   * Reports permission state in three steps. No location permission gives DISABLED with UNDEFINED
   * accuracy. Foreground-only permission gives WHEN_IN_USE. Background permission gives ALWAYS
   * only when the network or GPS provider is enabled, and DISABLED otherwise.
   */
  @Override
  public void addListener(Callback<LocationPermission> listener) {
    try {
      if (!permissionChecker.hasLocationPermission()) {
        listener.onResult(new LocationPermission(BackgroundLocationMode.DISABLED,
            LocationAccuracy.UNDEFINED));
      } else if (!permissionChecker.hasBackgroundPermission()) {
        listener.onResult(new LocationPermission(
            BackgroundLocationMode.WHEN_IN_USE, getAccuracy()));
      } else {
        boolean isEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        listener.onResult(new LocationPermission(isEnabled ? BackgroundLocationMode.ALWAYS : BackgroundLocationMode.DISABLED,
            getAccuracy()));
      }
    }
    catch(Exception e) {
      // Any failure, such as a provider query throwing, is reported as DISABLED with UNDEFINED
      // accuracy, so the listener still gets an answer.
      SdkLog.log(context, "FallbackLocationDao", "Failed to determine whether state is enabled", e);
      listener.onResult(new LocationPermission(BackgroundLocationMode.DISABLED, LocationAccuracy.UNDEFINED));
    }
  }

  /**
   * Receives fixes for one request. callback links it to that request's handler, and outer lets
   * LocationUpdateTask reach the DAO's context for logging.
   */
  public class LocationUpdateListener implements LocationListener {
    public final FallbackLocationDao outer = FallbackLocationDao.this;
    public LocationRequestCallback.LocationRequestHandler callback;

    @Override
    public void onLocationChanged(Location location) {
      // Fixes are not handled on the LocationManager callback. They are queued on the Dispatcher
      // and applied by LocationUpdateTask.
      executor.enqueue(new LocationUpdateTask(this, location));
    }

    /**
     * Status and provider on/off changes are ignored; the request reacts only to fixes.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    /**
     * Builds a fix with fixed coordinates, 200 m accuracy and the current UTC time, then queues it
     * exactly like a real update.
     */
    public void sendTestLocation() {
      Location location = new Location("test");
      location.setAccuracy(200f);
      Calendar calendar = clock.utcCalendar();
      location.setTime(calendar.getTimeInMillis());
      location.setLatitude(52.3440322875976562);
      location.setLongitude(4.9167699813842773);
      executor.enqueue(new LocationUpdateTask(this, location));
    }
  }
}
