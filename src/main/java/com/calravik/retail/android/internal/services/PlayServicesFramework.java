/*
 * Supplies the Google Play services implementations behind the LocationProvider interface. Each
 * part is built lazily on first request and then cached in a field, so later calls share one
 * instance. One-shot location requests go through the fused provider and hand their fixes to a
 * selector-driven handler on the dispatcher's worker thread. Geofence monitoring replaces the
 * whole registered set on each delivery, removing the old regions before adding the new ones, and
 * turns a broadcast transition back into a match run. One task runner, built in the constructor,
 * is shared by the geofence monitor, the SLC trigger and the availability client.
 */
package com.calravik.retail.android.internal.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.background.DatabaseOperation;
import com.calravik.retail.android.internal.background.EventManager;
import com.calravik.retail.android.internal.background.IntentContext;
import com.calravik.retail.android.internal.common.Callback;
import com.calravik.retail.android.internal.common.Conversions;
import com.calravik.retail.android.internal.common.ExceptionMessages;
import com.calravik.retail.android.internal.common.Function;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.common.PermissionChecker;
import com.calravik.retail.android.internal.common.PermissionManager;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.IntentHandler;
import com.calravik.retail.android.internal.core.MatchResult;
import com.calravik.retail.android.internal.geofencematch.GeofenceMatchService;
import com.calravik.retail.android.internal.hms.AndroidXWorkScheduler;
import com.calravik.retail.android.internal.hms.HmsTaskDispatcher;
import com.calravik.retail.android.internal.intents.Dispatcher;
import com.calravik.retail.android.internal.location.ActivityListener;
import com.calravik.retail.android.internal.location.BeaconHandler;
import com.calravik.retail.android.internal.location.LocationAccuracyProvider;
import com.calravik.retail.android.internal.location.LocationRequestCallback;
import com.calravik.retail.android.internal.location.LocationDelivery;
import com.calravik.retail.android.internal.location.LocationEventHandler;
import com.calravik.retail.android.internal.location.LocationProvider;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.location.LocationSelector;
import com.calravik.retail.android.internal.location.LocationToken;
import com.calravik.retail.android.internal.location.SignificantLocationTrigger;
import com.calravik.retail.android.internal.location.TriggerController;
import com.calravik.retail.android.internal.location.TriggerHandler;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.platform.BatteryInfo;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.scanning.ScanResult;
import com.calravik.retail.android.internal.storage.DatabaseConnection;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Google Play services location backend, the counterpart of the HMS MonitoringServiceFactory:
 * fused location requests, the SLC trigger, geofence monitoring through the Geofencing client,
 * location availability, Firebase push and the WorkManager jobs. Each part is created lazily and
 * at most once; later calls return the same instance even with another connection.
 */
public class PlayServicesFramework implements LocationProvider {
  public final Context context;
  public final Dispatcher dispatcher;
  public final SettingsStore settings;
  public final Clock clock;
  public final LocationSelector locationSelector;
  public final GeofenceStore store;
  public final PermissionManager permissions;
  public final IntentContext intentContext;
  public final BatteryInfo batteryInfo;
  public final EventManager eventManager;
  public final int requestCode;
  public final GoogleTaskRunner taskRunner;
  /**
   * Each of these is null until its getter runs, then holds the one instance every later call
   * returns.
   */
  public FusedLocationRequester locationRequester;
  public GoogleSlcTrigger slcTrigger;
  public GeofenceMonitor geofenceMonitor;
  public AndroidXWorkScheduler workScheduler;
  public LocationAvailabilityClient locationAvailability;
  public GcmPushHandler pushHandler;

  public PlayServicesFramework(Context context, Dispatcher dispatcher, SettingsStore settings, Clock clock,
                               LocationSelector locationSelector, GeofenceStore store, PermissionManager permissions,
                               IntentContext intentContext, BatteryInfo batteryInfo, EventManager eventManager,
                               int requestCode) {
    this.context = context;
    this.dispatcher = dispatcher;
    this.settings = settings;
    this.clock = clock;
    this.locationSelector = locationSelector;
    this.store = store;
    this.permissions = permissions;
    this.intentContext = intentContext;
    this.batteryInfo = batteryInfo;
    this.eventManager = eventManager;
    this.requestCode = requestCode;
    // This single runner is passed to the SLC trigger and the availability client and used by the
    // geofence monitor, so all of them share it.
    this.taskRunner = new GoogleTaskRunner(context, dispatcher);
  }

  @Override
  public LocationRequester getLocationRequester() {
    if (locationRequester == null) {
      locationRequester = new FusedLocationRequester();
    }
    return locationRequester;
  }

  @Override
  public Option<LocationEventHandler> findListener() {
    if (pushHandler == null) {
      pushHandler = new GcmPushHandler(context, settings);
    }
    // Always Some: the push handler is created on first call, and that same instance is also
    // listed by getNearbyBeacons.
    return new Some<LocationEventHandler>(pushHandler);
  }

  /** Beacons on Google devices go through AltBeacon, not through this backend. */
  @Override
  public Option<BeaconHandler> findCurrentRegion() {
    return None.getInstance();
  }

  @Override
  public Option<Integer> getMaxAgeSeconds() {
    return None.getInstance();
  }

  @Override
  public LocationDelivery createSession(DatabaseConnection connection) {
    // The connection is not used; every call returns the one monitor, which is also the
    // IntentHandler that receives its own geofence broadcasts.
    if (geofenceMonitor == null) {
      geofenceMonitor = new GeofenceMonitor();
    }
    return geofenceMonitor;
  }

  /** No activity recognition on this backend: segments, triggers and scans are left alone. */
  @Override
  public TriggerHandler getLocationConfig() {
    // A fresh no-op handler is built on each call; unlike the other parts, nothing is cached.
    return new TriggerHandler() {
      @Override
      public void handleSegments(MatchResult result, IntentCallback callback, Option<Trigger> trigger) {
      }

      @Override
      public void handleTrigger(ActivityListener event) {
      }

      @Override
      public void handleScanResults(ScanResult scanResult, IntentCallback callback, Option<Trigger> trigger) {
      }
    };
  }

  @Override
  public SignificantLocationTrigger createTracker(DatabaseConnection connection) {
    if (slcTrigger == null) {
      slcTrigger = new GoogleSlcTrigger(context, settings, locationSelector, taskRunner, clock, permissions,
          connection, intentContext);
    }
    return slcTrigger;
  }

  @Override
  public TriggerController getEventSink() {
    if (workScheduler == null) {
      // Built once, like the other parts, with an HmsTaskDispatcher that wraps this backend's
      // dispatcher.
      workScheduler = new AndroidXWorkScheduler(context, settings, intentContext,
          new HmsTaskDispatcher(context, dispatcher));
    }
    return workScheduler;
  }

  @Override
  public LocationAccuracyProvider getTimeSource() {
    if (locationAvailability == null) {
      locationAvailability = new LocationAvailabilityClient(context, taskRunner, permissions);
    }
    return locationAvailability;
  }

  @Override
  public Collection<IntentHandler> getNearbyBeacons(DatabaseConnection connection) {
    // Every getter runs first so that no handler in the list is null.
    findListener();
    createTracker(connection);
    getEventSink();
    createSession(connection);
    // The list is fixed-size and ordered push handler, SLC trigger, work scheduler, geofence
    // monitor; since all four are cached, repeated calls list the same objects.
    return Arrays.<IntentHandler>asList(pushHandler, slcTrigger, workScheduler, geofenceMonitor);
  }

  /**
   * Requests fixes from the fused provider until the selector finds one good enough or 10 s pass,
   * as the HMS requester does. A debug test location is answered at once.
   */
  public class FusedLocationRequester implements LocationRequester {
    @Override
    public void requestLocation(LocationRequestCallback callback, Option<Trigger> trigger) {
      // Without location permission the caller gets None at once and no request is made.
      if (!permissions.isGranted()) {
        callback.onResult(None.getInstance());
        return;
      }
      Option<LocationFix> testLocation = settings.getTestLocation();
      // A stored test location is used only when PLOT_DEBUG_ENABLED is true; a missing flag counts
      // as false, so the test location alone changes nothing.
      if (!testLocation.isEmpty() && settings.getBoolean("PLOT_DEBUG_ENABLED").getOrElse(false)) {
        callback.onResult(testLocation);
        return;
      }
      final FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
      // The one-element array lets the stop Runnable below refer to the LocationCallback that is
      // only created afterwards, since captured locals must be effectively final.
      final LocationCallback[] updates = new LocationCallback[1];
      // The handler gets each batch of fixes, works with the selector and is given the Runnable
      // that removes the updates and a 10000 ms limit.
      final LocationRequestCallback.LocationRequestHandler handler = new LocationRequestCallback.LocationRequestHandler(
          locationSelector, dispatcher, callback, new Runnable() {
            @Override
            public void run() {
              client.removeLocationUpdates(updates[0]);
            }
          }, 10000);
      updates[0] = new LocationCallback() {
        @Override
        public void onLocationResult(final LocationResult result) {
          // Results move from the main looper onto the worker thread.
          dispatcher.enqueue(new DatabaseOperation() {
            @Override
            public void execute() {
              handler.onLocations(result.getLocations());
            }
          });
        }
      };
      LocationRequest request = LocationRequest.create();
      // A fastest interval of 0 and an interval of 100 ms ask the provider for fixes as often as
      // it can produce them.
      request.setFastestInterval(0);
      request.setInterval(100);
      boolean isEmulated = settings.getBoolean("PLOT_EMULATOR_TESTING").getOrElse(false);
      // Emulator testing forces high accuracy; otherwise the raw priority value 102 is sent.
      request.setPriority(isEmulated ? LocationRequest.PRIORITY_HIGH_ACCURACY : 102);
      try {
        // Fixes arrive on the main looper; the enqueue in onLocationResult moves the handler's
        // work onto the dispatcher.
        client.requestLocationUpdates(request, updates[0], Looper.getMainLooper());
      } catch (SecurityException e) {
        // A permission revoked between the check above and this call surfaces as a
        // SecurityException, which is only logged.
        SdkLog.log(context, "PlayServicesFramework", "Failed to request location: %s", ExceptionMessages.describe(e));
      }
    }
  }

  /**
   * Registers the nearest geofences with the Geofencing client: the candidate regions (enter
   * regions first, capped by PLOT_MAX_GEOFENCES_MONITORED less the two kept for the location) and
   * two exit regions around the current location, as the HMS monitor does. A transition comes
   * back through PlotBroadcastHandler and goes to the matcher with the ids that fired.
   */
  public class GeofenceMonitor implements LocationDelivery, IntentHandler {
    /**
     * Ties the broadcast PendingIntent to handleIntent: getActions claims only this action and
     * handleIntent ignores any other.
     */
    public static final String ACTION = "plot.GeofenceIntentHandler.geofenceTrigger";
    /**
     * Each region expires after 86,400,000 ms, which is 24 hours, unless a later delivery
     * registers it again.
     */
    public static final long EXPIRATION = 86400000L;
    public LocationToken listener;
    /**
     * Cached so that removal and registration use the same PendingIntent, since the Geofencing
     * client removes regions by the PendingIntent they were added with.
     */
    public PendingIntent pendingIntent;

    @Override
    public void registerToken(LocationToken token) {
      this.listener = token;
    }

    public PendingIntent getPendingIntent() {
      if (pendingIntent == null) {
        Intent intent = new Intent(ACTION, null, context, PlotBroadcastHandler.class);
        // The Geofencing service fills the transition data into this intent when it fires, so the
        // PendingIntent must be mutable; FLAG_UPDATE_CURRENT keeps one PendingIntent for request
        // code 0 and this intent.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      }
      return pendingIntent;
    }

    @Override
    public void deliverResult(Option<LocationFix> location, Option<List<GeofenceEvent>> enterGeofences,
                              Option<List<GeofenceEvent>> exitGeofences, final IntentCallback callback) {
      // Nothing is changed, not even the old registrations, unless a location and both lists are
      // present; an empty list still counts as present.
      if (location.isEmpty() || enterGeofences.isEmpty() || exitGeofences.isEmpty()) {
        return;
      }
      // An id in both lists keeps only the exit transition.
      Map<String, GeofenceEvent> fences = new LinkedHashMap<>();
      Map<String, Integer> transitions = new LinkedHashMap<>();
      for (GeofenceEvent e : enterGeofences.get()) {
        fences.put(e.getId(), e);
        transitions.put(e.getId(), Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
      }
      // A second put for an id replaces its event but keeps the place the id first took in the
      // LinkedHashMap, so the order is enter ids in list order, then exit-only ids.
      for (GeofenceEvent e : exitGeofences.get()) {
        fences.put(e.getId(), e);
        transitions.put(e.getId(), Geofence.GEOFENCE_TRANSITION_EXIT);
      }
      // settings must be a PreferenceStore here or the cast throws; the limit defaults to 100 when
      // unset.
      int maxGeofenceCount =
          ((PreferenceStore) settings).getInt("PLOT_MAX_GEOFENCES_MONITORED").getOrElse(100);
      // Two slots are kept for the location regions, with a floor of 2. The default 100 gives 98
      // fences, and a setting of 3 gives max(1, 2) = 2, so below 4 the total can exceed the
      // setting.
      int maxNoOfGeofences = Math.max(maxGeofenceCount - 2, 2);
      List<GeofenceEvent> orderedFences = new ArrayList<>(fences.values());
      // Truncation keeps the earliest entries, so enter regions win over exit-only ones; the
      // result is a view of the copied list.
      orderedFences = orderedFences.subList(0, Math.min(orderedFences.size(), maxNoOfGeofences));
      // permissions must be a PermissionChecker or the cast throws. The check comes before
      // callback.start, so this early return leaves no start without an end.
      if (!((PermissionChecker) permissions).hasPermission()) {
        SdkLog.log(context, None.getInstance(), "PlayServicesFramework",
            "No permission granted for using location services. Not monitoring geofences.");
        return;
      }
      GeoLocation here = location.get();
      // With no fences the distance starts at 100000, giving regions of 100000 m and 300000 m;
      // otherwise it becomes the largest centre distance found.
      double farthest = orderedFences.isEmpty() ? 100000 : 0;
      for (GeofenceEvent g : orderedFences) {
        farthest = Math.max(farthest, Conversions.distance(here, g.center));
      }
      // The inner exit region reaches the farthest fence (at least 250 m): leaving it is a
      // significant move. The outer one is three times that, at least 2000 m.
      int triggerDistance = Math.max(250, (int) farthest);
      ((PreferenceStore) settings).putInt("PLOT_NOTIFICATIONS_DISTANCE_TRIGGER", triggerDistance);
      // Worked example: a farthest fence 1200.7 m away gives 1200 after the int cast, so the inner
      // region is 1200 m and the outer one max(3600, 2000) = 3600 m. A farthest of 80 m gives 250
      // m and 2000 m.
      final List<Geofence> regions = new ArrayList<>();
      regions.add(region("loaded_area_small", here.latitude, here.longitude, triggerDistance,
          Geofence.GEOFENCE_TRANSITION_EXIT));
      regions.add(region("loaded_area_big", here.latitude, here.longitude, Math.max(triggerDistance * 3, 2000),
          Geofence.GEOFENCE_TRANSITION_EXIT));
      for (GeofenceEvent g : orderedFences) {
        // A fence with no centre or with a radius of zero or less is logged and skipped after the
        // cap, so fewer fences than the limit may be registered. It was still included in the
        // distance loop above.
        if (g.radius.isEmpty() || g.center.isEmpty() || g.radius.get() <= 0) {
          SdkLog.log(context, "PlayServicesFramework", "Invalid radius or centre for geofence. Id: %s", g.getId());
          continue;
        }
        regions.add(region(g.getId(), g.center.get().latitude, g.center.get().longitude, g.radius.get(),
            transitions.get(g.getId())));
      }
      // This start is matched by the end in the add callback, which runs whether or not the add
      // succeeded.
      callback.start("PlayServicesFramework_monitorGeofences");
      final GeofencingClient client = LocationServices.getGeofencingClient(context);
      // The old set goes first, so only the regions of this location stay monitored.
      taskRunner.runApiTask(client, new Function<GeofencingClient, Task<Void>>() {
        @Override
        public Task<Void> apply(GeofencingClient api) {
          // The removal's outcome is not checked; the add below runs after it either way.
          return api.removeGeofences(getPendingIntent());
        }
      }, new Callback<Task<Void>>() {
        @Override
        public void onResult(Task<Void> removed) {
          taskRunner.runApiTask(client, new Function<GeofencingClient, Task<Void>>() {
            @Override
            public Task<Void> apply(GeofencingClient api) {
              // INITIAL_TRIGGER_ENTER makes a fence the device is already inside fire an enter as
              // soon as it is registered.
              GeofencingRequest request = new GeofencingRequest.Builder()
                  .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                  .addGeofences(regions).build();
              return api.addGeofences(request, getPendingIntent());
            }
          }, new Callback<Task<Void>>() {
            @Override
            public void onResult(Task<Void> added) {
              // A failure is only logged; the regions removed above stay removed until the next
              // delivery.
              if (!added.isSuccessful()) {
                SdkLog.log(context, "PlayServicesFramework", "Failed to monitor geofences: %s",
                    ExceptionMessages.describe(added.getException()));
              }
              callback.end("PlayServicesFramework_monitorGeofences");
            }
          });
        }
      });
    }

    /**
     * Builds a circular region with the shared 24-hour expiry; the Geofencing API takes the radius
     * in metres.
     */
    public final Geofence region(String id, double latitude, double longitude, int radius, int transitions) {
      return new Geofence.Builder().setRequestId(id).setCircularRegion(latitude, longitude, radius)
          .setExpirationDuration(EXPIRATION).setTransitionTypes(transitions).build();
    }

    @Override
    public void deliverEvent(final IntentCallback callback) {
      // Removes every geofence registered with this PendingIntent, the two location regions
      // included; end is called whatever the task's result.
      callback.start("PlayServicesFramework_clear");
      taskRunner.runApiTask(LocationServices.getGeofencingClient(context),
          new Function<GeofencingClient, Task<Void>>() {
            @Override
            public Task<Void> apply(GeofencingClient api) {
              return api.removeGeofences(getPendingIntent());
            }
          }, new Callback<Task<Void>>() {
            @Override
            public void onResult(Task<Void> task) {
              callback.end("PlayServicesFramework_clear");
            }
          });
    }

    @Override
    public Collection<String> getActions() {
      return Collections.singleton(ACTION);
    }

    @Override
    public void handleIntent(Intent intent, IntentCallback callback) {
      if (!ACTION.equals(intent.getAction())) {
        return;
      }
      GeofencingEvent event = GeofencingEvent.fromIntent(intent);
      // fromIntent can return null for an intent without geofencing data; that case and an error
      // code are both logged and dropped.
      if (event == null || event.hasError()) {
        SdkLog.log(context, "PlayServicesFramework", "Geofencing error: %s",
            event == null ? "no event" : String.valueOf(event.getErrorCode()));
        return;
      }
      int transition = event.getGeofenceTransition();
      // Only enter and exit go on; any other transition type is dropped.
      if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_EXIT) {
        return;
      }
      // The two location regions only start a match run; the matcher gets the fence ids alone.
      Set<String> ids = new HashSet<>();
      for (Geofence geofence : event.getTriggeringGeofences()) {
        String id = geofence.getRequestId();
        if (!"loaded_area_small".equals(id) && !"loaded_area_big".equals(id)) {
          ids.add(id);
        }
      }
      // When only the location regions fired, the id set is empty and the matcher is still called,
      // so the move starts a match run.
      Option<Trigger> trigger = intentContext.createContext(TriggerSource.TRIGGER_GEOFENCE, "",
          PlayServicesFramework.class);
      // listener must have been set through registerToken to a GeofenceMatchService or the cast
      // fails. The finally releases the trigger context even if the matcher throws.
      try {
        ((GeofenceMatchService) listener).onGeofenceTriggered(ids, callback, trigger);
      } finally {
        intentContext.releaseContext(trigger);
      }
    }
  }
}
