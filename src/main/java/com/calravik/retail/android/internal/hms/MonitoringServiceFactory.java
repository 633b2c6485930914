/*
 * Builds the HMS-side location components on first request and caches each in a field, so every
 * later call returns the same instance. The Dispatcher passed in is kept as it is and is also
 * wrapped once in an HmsTaskDispatcher; most components receive the wrapper, and all share the
 * same context, settings and permissions. getNearbyBeacons first calls every creating getter and
 * then returns six of the cached components as intent handlers.
 */
package com.calravik.retail.android.internal.hms;

import android.content.Context;

import com.calravik.retail.android.internal.background.EventManager;
import com.calravik.retail.android.internal.background.IntentContext;
import com.calravik.retail.android.internal.intents.Dispatcher;
import com.calravik.retail.android.internal.core.IntentHandler;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.location.BeaconHandler;
import com.calravik.retail.android.internal.location.LocationAccuracyProvider;
import com.calravik.retail.android.internal.location.LocationDelivery;
import com.calravik.retail.android.internal.location.LocationEventHandler;
import com.calravik.retail.android.internal.location.LocationProvider;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.location.LocationSelector;
import com.calravik.retail.android.internal.location.TriggerController;
import com.calravik.retail.android.internal.location.TriggerHandler;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.services.GeofenceStore;
import com.calravik.retail.android.internal.storage.DatabaseConnection;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;
import com.calravik.retail.android.internal.common.PermissionManager;

import java.util.Arrays;
import java.util.Collection;

public class MonitoringServiceFactory implements LocationProvider {

  public final EventManager scheduler;
  public final Context context;
  /**
   * Passed only to HmsLocationDao.
   */
  public final GeofenceStore store;
  public PermissionManager permissions;
  /**
   * The single wrapper around threadRunnerSource. It is shared by the geofence service, work
   * scheduler, location DAO, beacon handler and activity trigger.
   */
  public final HmsTaskDispatcher threadRunner;
  public AndroidXWorkScheduler workScheduler;
  public final SettingsStore settings;
  /**
   * Passed only to HmsBeaconHandler.
   */
  public final int requestCode;
  public final LocationSelector locationSource;
  /**
   * The broadcastHandler constructor argument, handed to most components as their IntentContext.
   */
  public final IntentContext database;
  public HmsGeofenceMonitoringService geofenceMonitor;
  public final Clock locationStore;
  /**
   * The unwrapped Dispatcher, passed alongside the wrapper to HmsLocationDao and HmsBeaconHandler.
   */
  public final Dispatcher threadRunnerSource;
  public HmsBeaconHandler locationService;
  public SignificantLocationTrigger beaconMonitor;
  public LocationAvailabilityClient locationAvailability;
  public HmsPushHandler settingsProvider;
  public HmsLocationDao trackingService;
  public ActivityDetectionTrigger stateMonitor;

  public MonitoringServiceFactory(
      final Context context,
      final Dispatcher threadRunner,
      final SettingsStore settings,
      final Clock locationStore,
      final LocationSelector locationSource,
      final GeofenceStore geofenceStore,
      final PermissionManager permissions,
      final IntentContext broadcastHandler,
      final EventManager scheduler,
      final int requestCode) {
    this.context = context;
    this.store = geofenceStore;
    this.threadRunner = new HmsTaskDispatcher(context, threadRunner);
    this.threadRunnerSource = threadRunner;
    this.settings = settings;
    this.locationStore = locationStore;
    this.locationSource = locationSource;
    this.permissions = permissions;
    this.database = broadcastHandler;
    this.scheduler = scheduler;
    this.requestCode = requestCode;
  }

  @Override
  public SignificantLocationTrigger createTracker(final DatabaseConnection connection) {
    // The connection matters only on the first call; later calls return the instance built with
    // that first connection.
    if (beaconMonitor == null) {
      beaconMonitor =
          new SignificantLocationTrigger(context, settings, locationSource, locationStore, permissions,
              connection, database);
    }
    return beaconMonitor;
  }

  @Override
  public Option<Integer> getMaxAgeSeconds() {
    // A fixed value, not read from settings.
    return new Some<>(50300304);
  }

  @Override
  public LocationDelivery createSession(final DatabaseConnection connection) {
    if (geofenceMonitor == null) {
      // Built once from the shared context, settings, dispatcher wrapper, permissions and intent
      // context.
      geofenceMonitor =
          new HmsGeofenceMonitoringService(context, settings, threadRunner, permissions, database);
    }
    return geofenceMonitor;
  }

  @Override
  public TriggerController getEventSink() {
    // Each call returns the same scheduler instance, and it is also one of the handlers in
    // getNearbyBeacons.
    if (workScheduler == null) {
      workScheduler = new AndroidXWorkScheduler(context, settings, database, threadRunner);
    }
    return workScheduler;
  }

  @Override
  public LocationAccuracyProvider getTimeSource() {
    if (locationAvailability == null) {
      locationAvailability = new LocationAvailabilityClient(context, permissions);
    }
    return locationAvailability;
  }

  @Override
  public Option<LocationEventHandler> findListener() {
    // A new Some is made on each call, but it wraps the cached handler, so the Option is never
    // empty.
    if (settingsProvider == null) {
      settingsProvider = new HmsPushHandler(context, settings);
    }
    return new Some<LocationEventHandler>(settingsProvider);
  }

  @Override
  public LocationRequester getLocationRequester() {
    // Not among the handlers that getNearbyBeacons returns.
    if (trackingService == null) {
      trackingService =
          new HmsLocationDao(context, permissions, settings, threadRunner, threadRunnerSource,
              locationSource, store);
    }
    return trackingService;
  }

  @Override
  public Collection<IntentHandler> getNearbyBeacons(final DatabaseConnection connection) {
    // These getters fill the fields that the list below reads; without them, the list would hold
    // nulls for components not yet requested. Their order does not matter, since no constructor
    // here reads another component's field.
    findListener();
    findCurrentRegion();
    createTracker(connection);
    getEventSink();
    createSession(connection);
    getLocationConfig();
    return Arrays
        .<IntentHandler>asList(settingsProvider, locationService, beaconMonitor, workScheduler,
            geofenceMonitor, stateMonitor);
  }

  @Override
  public TriggerHandler getLocationConfig() {
    if (stateMonitor == null) {
      // Unlike the other components, this one also gets the raw event scheduler and the Clock
      // field.
      stateMonitor = new ActivityDetectionTrigger(context, database, permissions, threadRunner, locationStore,
        scheduler, settings);
    }
    return stateMonitor;
  }

  @Override
  public Option<BeaconHandler> findCurrentRegion() {

    // requestCode reaches only this handler.
    if (locationService == null) {
      locationService = new HmsBeaconHandler(context, threadRunner, threadRunnerSource,
        permissions, requestCode, database);
    }
    return new Some<BeaconHandler>(locationService);
  }
}
