/*
 * Holds the location subsystem's dependencies and decides whether Google Play services or Huawei
 * Mobile Services can be used. The constructor passes twelve of the object arguments to
 * Preconditions.notNull before storing them. Each availability check first loads a set of required
 * classes by name and returns false if any is missing. It then asks that vendor's availability API
 * and accepts only certain result codes.
 */
package com.calravik.retail.android.internal.location;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.calravik.retail.android.internal.background.EventManager;
import com.calravik.retail.android.internal.background.IntentContext;
import com.calravik.retail.android.internal.background.UpdateListener;
import com.calravik.retail.android.internal.common.PermissionManager;
import com.calravik.retail.android.internal.common.Preconditions;
import com.calravik.retail.android.internal.intents.Dispatcher;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.platform.BatteryInfo;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.platform.ContextHolder;
import com.calravik.retail.android.internal.services.GeofenceStore;
import com.calravik.retail.android.internal.contract.SettingsStore;

@SuppressWarnings({"ClassTooDeep", "ClassWithTooManyFields"})
public final class LocationServicesChecker {
  public final LocationSelector locationSelector;
  public final AlarmScheduler locationSettings;

  public final ContextHolder sessionStore;
  public final SettingsStore storage;

  public final IntentContext executor;
  public final BatteryInfo identityStore;
  public final Dispatcher dataStore;
  public final EventManager pipeline;
  public final boolean backgroundEnabled;
  public final int batchSize;
  public final int timeoutSeconds;
  public final GeofenceStore workScheduler;
  public final UpdateListener motionTracker;
  public final Clock settings;
  // context is the only field read by the two availability checks.
  public final Context context;
  public final PermissionManager timeSource;

  public LocationServicesChecker(
      final Context context,
      final Clock settings,
      final AlarmScheduler locationSettings,
      final ContextHolder sessionStore,
      final SettingsStore storage,
      final Dispatcher dataStore,
      final LocationSelector locationSelector,
      final UpdateListener motionTracker,
      final PermissionManager timeSource,
      final GeofenceStore workScheduler,
      final IntentContext executor,
      final BatteryInfo identityStore,
      final EventManager pipeline,
      boolean backgroundEnabled,
      int batchSize,
      int timeoutSeconds
  ) {
    // workScheduler is stored before the null checks and is not among them.
    this.workScheduler = workScheduler;
    Preconditions.notNull(context);
    Preconditions.notNull(settings);
    Preconditions.notNull(locationSettings);
    Preconditions.notNull(sessionStore);
    Preconditions.notNull(storage);
    Preconditions.notNull(dataStore);
    Preconditions.notNull(locationSelector);
    Preconditions.notNull(motionTracker);
    Preconditions.notNull(timeSource);
    Preconditions.notNull(executor);
    Preconditions.notNull(identityStore);
    Preconditions.notNull(pipeline);

    this.context = context;
    this.settings = settings;
    this.locationSettings = locationSettings;
    this.sessionStore = sessionStore;
    this.storage = storage;
    this.dataStore = dataStore;
    this.locationSelector = locationSelector;
    this.motionTracker = motionTracker;
    this.timeSource = timeSource;
    this.executor = executor;
    this.identityStore = identityStore;
    this.pipeline = pipeline;
    this.backgroundEnabled = backgroundEnabled;
    this.batchSize = batchSize;
    this.timeoutSeconds = timeoutSeconds;
  }

  // Needs WorkManager plus the Google client, location, nearby and awareness classes; the first
  // class that fails to load ends the check with false.
  public final boolean isGooglePlayServicesAvailable() {
    // All required classes must be on the classpath.
    try {
      Class.forName("androidx.work.WorkManager");
      Class.forName("com.google.android.gms.common.api.GoogleApiClient");
      Class.forName("com.google.android.gms.location.LocationServices");
      Class.forName("com.google.android.gms.nearby.Nearby");
      Class.forName("com.google.android.gms.awareness.FenceClient");
    } catch (ClassNotFoundException e) {
      return false;
    }

    // Check GMS version
    int gmsVersionCheckResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    // A service that is installed but updating or needing an update still passes, while results
    // such as SERVICE_MISSING or SERVICE_DISABLED give false.
    boolean versionCheckPassed = gmsVersionCheckResult == ConnectionResult.SUCCESS
            || gmsVersionCheckResult == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
            || gmsVersionCheckResult == ConnectionResult.SERVICE_UPDATING;

    return versionCheckPassed;
  }

  // Needs WorkManager plus the Huawei location and nearby classes; a missing class returns false
  // before HuaweiApiAvailability is called.
  public final boolean isHuaweiServicesAvailable() {
    // All required classes must be on the classpath.
    try {
      Class.forName("androidx.work.WorkManager");
      Class.forName("com.huawei.hms.location.LocationServices");
      Class.forName("com.huawei.hms.nearby.Nearby");
    } catch (ClassNotFoundException e) {
      return false;
    }

    // Check Huawei Mobile Services version
    int hmsVersionCheckResult = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context);
    // Only the result codes 0, 2 and 9004 count as available; any other code returns false.
    boolean versionCheckPassed = hmsVersionCheckResult == 0
            || hmsVersionCheckResult == 2
            || hmsVersionCheckResult == 9004;

    return versionCheckPassed;
  }
}
