/*
 * Wires together the location components that rely only on Android's LocationManager and alarms.
 * Each component is created lazily on first request and cached in a field, so all callers share
 * one FallbackLocationDao, one FallbackSlcScheduler, one LocationScheduler and one
 * FallbackTriggerController. The DAO acts as the location requester and as the permission and
 * accuracy source, and it also feeds the significant-location scheduler. getNearbyBeacons makes
 * sure the three intent handlers exist and returns them. Max age, current region and event
 * listener are answered with None.
 */
package com.calravik.retail.android.internal.fallback;

import android.content.Context;
import android.location.LocationManager;

import com.calravik.retail.android.internal.background.IntentContext;
import com.calravik.retail.android.internal.background.UpdateListener;
import com.calravik.retail.android.internal.common.PermissionManager;
import com.calravik.retail.android.internal.intents.Dispatcher;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.IntentHandler;
import com.calravik.retail.android.internal.core.MatchResult;
import com.calravik.retail.android.internal.scanning.ScanResult;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.location.BeaconHandler;
import com.calravik.retail.android.internal.location.LocationAccuracyProvider;
import com.calravik.retail.android.internal.location.LocationDelivery;
import com.calravik.retail.android.internal.location.LocationEventHandler;
import com.calravik.retail.android.internal.location.LocationProvider;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.location.LocationSelector;
import com.calravik.retail.android.internal.location.SignificantLocationTrigger;
import com.calravik.retail.android.internal.location.TriggerController;
import com.calravik.retail.android.internal.location.ActivityListener;
import com.calravik.retail.android.internal.location.TriggerHandler;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.platform.ContextHolder;
import com.calravik.retail.android.internal.storage.DatabaseConnection;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.Arrays;
import java.util.Collection;

public class FallbackModule implements LocationProvider {
  public final Context context;
  public final Clock clock;
  public final AlarmScheduler alarmScheduler;
  public final ContextHolder contextWrapper;
  public final SettingsStore preferences;
  public final LocationSelector locationSelector;
  public final Dispatcher executor;
  public final UpdateListener updateListener;
  public final PermissionManager permissionChecker;
  public final IntentContext jobRunner;
  public final boolean sendTestLocation;
  public final int timeoutSeconds;
  /**
   * These lazily built components stay null until their getter or factory first runs, and are
   * reused after that.
   */
  public FallbackLocationDao locationDao;
  public FallbackSlcScheduler fallbackSlc;
  public FallbackTriggerController triggerController;
  public LocationScheduler locationScheduler;

  /**
   * The constructor only stores its arguments. No system service is looked up until getLocationDao
   * runs.
   */
  public FallbackModule(Context context, Clock clock, AlarmScheduler alarmScheduler,
                        ContextHolder contextWrapper, SettingsStore preferences,
                        LocationSelector locationSelector,
                        Dispatcher executor, UpdateListener updateListener,
                        PermissionManager permissionChecker,
                        IntentContext jobRunner, boolean sendTestLocation, int timeoutSeconds) {
    this.context = context;
    this.clock = clock;
    this.alarmScheduler = alarmScheduler;
    this.contextWrapper = contextWrapper;
    this.preferences = preferences;

    this.locationSelector = locationSelector;
    this.executor = executor;
    this.updateListener = updateListener;
    this.permissionChecker = permissionChecker;
    this.jobRunner = jobRunner;
    this.sendTestLocation = sendTestLocation;
    this.timeoutSeconds = timeoutSeconds;
  }

  @Override
  public SignificantLocationTrigger createTracker(DatabaseConnection connection) {
    // The first connection passed wins. Later calls return the cached scheduler, even if they pass
    // a different connection.
    if (fallbackSlc == null) {
      // Building the scheduler also creates the shared DAO, so the scheduler requests locations
      // through the same instance that getLocationRequester returns.
      fallbackSlc = new FallbackSlcScheduler(context,
                                             contextWrapper,
                                             preferences,
                                             alarmScheduler,
                                             connection,
                                             getLocationDao(),
                                             jobRunner);
    }

    return fallbackSlc;
  }

  @Override
  public Option<Integer> getMaxAgeSeconds() {
    // This getter, like the other Option getters in this module, returns None.
    return None.getInstance();
  }

  @Override
  public Option<BeaconHandler> findCurrentRegion() {
    return None.getInstance();
  }

  @Override
  public TriggerController getEventSink() {
    // Created on first use with the alarm scheduler and job runner. getNearbyBeacons may already
    // have created it.
    if (triggerController == null) {
      triggerController = new FallbackTriggerController(context, alarmScheduler, jobRunner);
    }

    return triggerController;
  }

  @Override
  public LocationAccuracyProvider getTimeSource() {
    // The DAO doubles as the LocationAccuracyProvider, so permission and accuracy reports come
    // from the same instance as location requests.
    return getLocationDao();
  }

  @Override
  public Option<LocationEventHandler> findListener() {
    return None.getInstance();
  }

  @Override
  public LocationRequester getLocationRequester() {
    return getLocationDao();
  }

  /**
   * Looks up the LOCATION_SERVICE system service once and builds the DAO with the module's
   * dispatcher, selector, test flag and timeout. Later calls return that same instance.
   */
  public final FallbackLocationDao getLocationDao() {
    if (locationDao == null) {
      LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      locationDao = new FallbackLocationDao(locationManager,
                                            clock,
                                            context,
                                            locationSelector,
                                            executor,
                                            permissionChecker,
                                            sendTestLocation,
                                            timeoutSeconds);
    }

    return locationDao;
  }

  @Override
  public Collection<IntentHandler> getNearbyBeacons(DatabaseConnection databaseConnection) {
    // Both calls are made for their side effect of creating and caching the handlers. The list
    // below reads those handlers from the fields.
    createTracker(databaseConnection);
    createSession(databaseConnection);

    // Same lazy creation as getEventSink, repeated here so the returned list never holds a null
    // controller.
    if (triggerController == null) {
      triggerController = new FallbackTriggerController(context, alarmScheduler, jobRunner);
    }

    // The list order is fixed: FallbackSlcScheduler, LocationScheduler, then
    // FallbackTriggerController.
    return Arrays.asList(fallbackSlc, locationScheduler, triggerController);
  }

  @Override
  public LocationDelivery createSession(DatabaseConnection connection) {
    // As with createTracker, only the first connection is used, and it goes to LocationScheduler,
    // whose constructor requires all its other collaborators to be non-null.
    if (locationScheduler == null) {
      locationScheduler = new LocationScheduler(clock,
                                                preferences,
                                                alarmScheduler,
                                                contextWrapper,
                                                updateListener,
                                                context,
                                                connection,
                                                jobRunner);
    }

    return locationScheduler;
  }

  @Override
  public TriggerHandler getLocationConfig() {
    // Each call returns a new handler with empty bodies. Segments, triggers and scan results
    // passed to it are dropped, and their completion callbacks are never invoked.
    return new TriggerHandler() {
      @Override
      public void handleSegments(MatchResult segments,
                                     IntentCallback completionCallback,
                                     Option<Trigger> context) {
      }
      @Override
      public void handleTrigger(ActivityListener trigger) {
      }
      @Override
      public void handleScanResults(ScanResult scanResults,
                                IntentCallback completionCallback,
                                Option<Trigger> context) {
      }
    };
  }
}
