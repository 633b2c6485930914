/*
 * Registers geofences with the HMS location service and turns HMS geofence broadcasts into match
 * events. deliverResult takes the current location plus the enter and exit candidates and caps the
 * list. It builds two regions around the location, sized from the farthest kept fence, adds one
 * HMS Geofence per valid fence, and passes everything to the subclass's runTask. Broadcasts arrive
 * through the lazily created PendingIntent for the configured action; handleIntent forwards the
 * triggered ids to the registered listener inside a trigger context. deliverEvent clears the
 * registrations and drops the PendingIntent. Several steps cast this to
 * HmsGeofenceMonitoringService, so those paths accept only that subclass.
 */
package com.calravik.retail.android.internal.hms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.Geofence;
import com.huawei.hms.location.GeofenceData;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.background.PlotContextRegistry;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.IntentHandler;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.geofencematch.GeofenceMatchService;
import com.calravik.retail.android.internal.location.LocationDelivery;
import com.calravik.retail.android.internal.location.LocationToken;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.LocationUpdate;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;
import com.calravik.retail.android.internal.common.Callback;
import com.calravik.retail.android.internal.common.Conversions;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.common.PermissionChecker;
import com.calravik.retail.android.internal.common.PermissionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class GeofenceMonitoringService<RegionType> implements LocationDelivery, IntentHandler {

  public final Context context;

  /**
   * Serves both as the PendingIntent's action and as the only action handleIntent accepts.
   */
  public final String action;

  public final SettingsStore settings;

  public final PermissionManager permissions;

  public PendingIntent pendingIntent;

  /**
   * Set by registerToken. handleIntent casts it to GeofenceMatchService, so registerToken must run
   * before a broadcast is handled.
   */
  public LocationToken listener;

  public GeofenceMonitoringService(final Context context, final SettingsStore settings,
      final PermissionManager permissions, final String action) {
    this.context = context;
    this.settings = settings;
    this.permissions = permissions;
    this.action = action;
  }

  @Override
  public final void registerToken(LocationToken listener) {
    this.listener = listener;
  }

  /**
   * Created once and reused until deliverEvent cancels it. With request code 0 and
   * FLAG_UPDATE_CURRENT, a matching PendingIntent is updated rather than duplicated, and
   * FLAG_MUTABLE lets the sender fill in the geofence data on delivery.
   */
  public PendingIntent getPendingIntent() {
    if (pendingIntent == null) {
      Intent intent = new Intent(action, null, context, PlotBroadcastHandler.class);
      pendingIntent =
          PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
    return pendingIntent;
  }

  public abstract void runTask(Callback<Task<Void>> callback);

  public abstract RegionType createRegion(final GeoLocation location,
                                          final int radius, final boolean isExit);

  @Override
  public void deliverResult(final Option<LocationFix> location, final Option<List<GeofenceEvent>> enterGeofences,
      final Option<List<GeofenceEvent>> exitGeofences, final IntentCallback callback) {
    // Any missing input skips the whole update, leaving the previous registrations in place.
    if (location.isEmpty() || enterGeofences.isEmpty() || exitGeofences.isEmpty()) {
      return;
    }

    // Evaluate here which geofences we should monitor on HMS.
    List<GeofenceEvent> enterAndExitGeofences = new ArrayList<>(enterGeofences.get());
    // Enter candidates are monitored for both enter and exit, and exit candidates for exit only.
    // Exit entries are written second, so an id that appears in both lists ends up exit-only.
    final HashMap<String, Integer> conversions = new HashMap<>();
    for (GeofenceEvent e : enterGeofences.get()) {
      conversions.put(e.getId(), Geofence.ENTER_GEOFENCE_CONVERSION | Geofence.EXIT_GEOFENCE_CONVERSION);
    }
    for (GeofenceEvent e : exitGeofences.get()) {
      conversions.put(e.getId(), Geofence.EXIT_GEOFENCE_CONVERSION);
    }
    // Enter fences come first in the combined list, so the truncation below drops exit candidates
    // before enter ones.
    enterAndExitGeofences.addAll(exitGeofences.get());

    // Two slots stay reserved for the loaded area regions.
    Integer maxGeofenceCount =
        ((PreferenceStore) settings).getInt("PLOT_MAX_GEOFENCES_MONITORED").getOrElse(100);
    // With the default of 100, 98 fence slots remain; any setting of 4 or less still yields the
    // floor of 2.
    int maxNoOfGeofences = Math.max(maxGeofenceCount - 2, 2);

    List<GeofenceEvent> orderedFences = enterAndExitGeofences.subList(0,
        Math.min(enterAndExitGeofences.size(), maxNoOfGeofences));
    GeoLocation locationUpdate = location.get();
    // The check comes after truncation but before anything is written, so without permission no
    // trigger distance is stored and no region is registered.
    if (!((PermissionChecker) permissions).hasPermission()) {
      SdkLog.log(context, None.getInstance(), "AbstractGeofenceMonitoringService",
          "No permission granted for using location services. Not monitoring geofences.");
      return;
    }

    int maxDistance;
    // With no fences, the inner radius falls back to 100000 m before the 250 m floor is applied.
    if (orderedFences.isEmpty()) {
      maxDistance = 100000;
    } else {
      // The distance of the farthest kept fence center from the current location sets the size,
      // truncated to whole meters.
      double distInMeters = 0.0;
      for (GeofenceEvent g : orderedFences) {
        double dist = Conversions.distance(locationUpdate, g.center);
        if (dist > distInMeters) {
          distInMeters = dist;
        }
      }
      maxDistance = (int) distInMeters;
    }

    // Worked numbers: a farthest fence at 1200 m gives regions of 1200 m and 3600 m, one at 100 m
    // gives 250 m and 2000 m, and no fences give 100000 m and 300000 m. The smaller value is also
    // saved as PLOT_NOTIFICATIONS_DISTANCE_TRIGGER.
    int triggerDistance = Math.max(250, maxDistance);
    ((PreferenceStore) settings).putInt("PLOT_NOTIFICATIONS_DISTANCE_TRIGGER", triggerDistance);
    int minDistanceBetween = Math.max(triggerDistance * 3, 2000);
    List regions = new ArrayList<>();
    // The two location-centred regions go first, ahead of the fence regions. The small one is
    // built with isExit false and the large one with isExit true.
    regions.add(createRegion(locationUpdate, triggerDistance, false));
    regions.add(createRegion(locationUpdate, minDistanceBetween, true));

    for (GeofenceEvent geofence : orderedFences) {
      int conversion = 3;
      // Ids are looked up in the map built above; the value 3 applies only to an id that is absent
      // from it.
      if (conversions.containsKey(geofence.getId())) {
        conversion = conversions.get(geofence.getId()).intValue();
      }
      HmsGeofenceMonitoringService service = (HmsGeofenceMonitoringService) this;
      Option transformed;
      // Fences without a radius or a center, or with a radius of 0 or less, are skipped; only the
      // non-positive radius is logged.
      if (!geofence.radius.isEmpty() && !geofence.center.isEmpty()) {
        int radius = geofence.radius.get().intValue();
        if (radius <= 0) {
          SdkLog.log(service.context, "BasicHMSMonitoringService",
              "Invalid radius (%d meter) for geofence. Id: %s", Integer.valueOf(radius), geofence.getId());
          transformed = None.getInstance();
        } else {
          // Each fence keeps its own id, which handleIntent later reads back; the valid continue
          // time comes from HmsGeofenceMonitoringService.
          transformed = new Some<>(new Geofence.Builder().setUniqueId(geofence.getId())
              .setRoundArea(geofence.center.get().latitude, geofence.center.get().longitude, radius)
              .setValidContinueTime(HmsGeofenceMonitoringService.validContinueTime)
              .setConversions(conversion).build());
        }
      } else {
        transformed = None.getInstance();
      }
      if (transformed.isDefined()) {
        regions.add(transformed.get());
      }
    }

    // Marks the start of the monitoring step on the callback; the registration callback given to
    // runTask receives the same callback and the full region list.
    callback.start("AbstractGeofenceMonitoringService_monitorGeofences");
    GeofenceMonitorCallback eventCallback = new GeofenceMonitorCallback(this, callback, regions);
    runTask(new GeofenceRegistrationCallback(this, regions, eventCallback, callback));
  }

  @Override
  public void deliverEvent(final IntentCallback callback) {
    // The start is matched by end() inside the runTask callback once the removal task finishes,
    // whether or not it succeeded.
    callback.start("AbstractGeofenceMonitoringService_clear");
    runTask(new Callback() {
      @Override
      public void onResult(Object result) {
        Task task = (Task) result;
        callback.end("AbstractGeofenceMonitoringService_clear");

        // A failed clear is only logged; nothing is retried.
        if (!task.isSuccessful()) {
          SdkLog.log(context, "AbstractGeofenceMonitoringService", "Failed to clear geofences: %s",
              new Object[]{task.getException()});
        }
      }
    });
    // This runs right after runTask returns, not when its task completes. getPendingIntent then
    // builds a fresh PendingIntent on its next use.
    if (pendingIntent != null) {
      pendingIntent.cancel();
      pendingIntent = null;
    }
  }

  @Override
  public Collection<String> getActions() {
    return Collections.singleton(action);
  }


  @Override
  public void handleIntent(Intent intent, IntentCallback callback) {
    // Only the configured action is handled; any other intent returns with no effect.
    if (!action.equals(intent.getAction())) {
      return;
    }

    HmsGeofenceMonitoringService service = (HmsGeofenceMonitoringService) this;
    GeofenceData geofenceData = GeofenceData.getDataFromIntent(intent);
    // A failure's HMS error code is mapped to a log message, and the event is dropped.
    if (geofenceData.isFailure()) {
      String message;
      switch (geofenceData.getErrorCode()) {
        case 10200:
          message = "Geofence is not available.";
          break;
        case 10201:
          message = "Monitoring too many geofences with google play services.";
          break;
        case 10202:
          message = "Too many pending intents for geofencing service.";
          break;
        default:
          message = "Unknown google play services geofencing error.";
      }
      SdkLog.log(service.context, "BasicHMSMonitoringService", "%s", message);
      return;
    }

    int geofenceTransition = geofenceData.getConversion();
    // Only enter and exit conversions go on; any other conversion is ignored.
    if (geofenceTransition != Geofence.ENTER_GEOFENCE_CONVERSION &&
        geofenceTransition != Geofence.EXIT_GEOFENCE_CONVERSION) {
      return;
    }

    List<Geofence> triggering = geofenceData.getConvertingGeofenceList();
    // A set, so an id reported more than once counts once.
    Set<String> monitored = new HashSet<>();
    for (Geofence geofence : triggering) {
      String requestId = geofence.getUniqueId();
      // The two location-centred regions are left out. When only they fire, the listener is still
      // called, with an empty id set.
      if (!"loaded_area_small".equals(requestId)
          && !"loaded_area_big".equals(requestId)) {
        monitored.add(requestId);
      }
    }

    // The trigger context is released in finally, so it is closed even if the listener throws.
    Option<Trigger> event = ((PlotContextRegistry) service.intentContext)
        .createContext(TriggerSource.TRIGGER_GEOFENCE, "", HmsGeofenceMonitoringService.class);
    try {
      ((GeofenceMatchService) listener).onGeofenceTriggered(monitored, callback, event);
    } finally {
      ((PlotContextRegistry) service.intentContext).releaseContext(event);
    }
  }
}
