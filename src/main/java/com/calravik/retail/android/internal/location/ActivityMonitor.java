/*
 * Turns geofence match results into activity types, stores the user's current and previous
 * activity in settings, and records an "activity_changed" event. extractActivities reads activity
 * codes from matched geofences and from region events filtered by segmentation. storeActivityState
 * writes the short code of one activity, depending on whether it was entered or exited.
 * reportActivityChange sends both short codes to the event manager. The class is abstract and
 * implements TriggerHandler, so subclasses supply the handler methods and can call these helpers.
 */
package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.background.EventManager;
import com.calravik.retail.android.internal.core.MatchResult;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.GeofenceProperty;
import com.calravik.retail.android.internal.model.RegionEvent;
import com.calravik.retail.android.internal.model.StatusReason;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Detect enter and exit of activity (vehicle, walking, etc..)
 */
public abstract class ActivityMonitor implements TriggerHandler {
  /**
   * Returns a set, so a code seen in several geofences or in both properties is added once; with
   * no matching property the set is empty. Example: a match with current "w" and previous "a"
   * gives {WALKING, VEHICLE}.
   */
  public Set<ActivityType> extractActivities(MatchResult triggerResult) {
    final Set<ActivityType> activities = new HashSet<>();
    // Copies the matches into a new list so that appending the filtered events below leaves
    // triggerResult.matches as it was.
    final List<GeofenceEvent> geofenceEvents = new ArrayList<>(triggerResult.matches);

    // Add segmentation filtered events - they could contain activity changes.
    for (RegionEvent event : triggerResult.regionEvents) {
      if (event.status.equals(StatusReason.SEGMENTATION_FILTERED)) {
        geofenceEvents.add(event.geofence);
      }
    }

    for (GeofenceEvent e : geofenceEvents) {
      for (GeofenceProperty property : e.properties) {

        // Only the two activity keys are read; every other property of the geofence is skipped.
        if (property.key.equals("plot_current_activity") || property.key.equals("plot_previous_activity")) {
          ActivityType activity;
          // The value is cast to String, so a value of another type throws ClassCastException, and
          // a null value makes the switch throw NullPointerException. Any code not listed, for
          // example "x", maps to UNKNOWN.
          switch ((String) property.value) {
            case "s":
              activity = ActivityType.STILL;
              break;
            case "w":
              activity = ActivityType.WALKING;
              break;
            case "c":
              activity = ActivityType.BICYCLE;
              break;
            case "a":
              activity = ActivityType.VEHICLE;
              break;
            case "r":
              activity = ActivityType.RUNNING;
              break;
            default:
              activity = ActivityType.UNKNOWN;
          }

          activities.add(activity);
        }
      }
    }

    return activities;
  }

  /**
   * On enter, the activity's short code becomes the current activity. On any other transition, the
   * current activity is set to the empty string and this activity is kept as the previous one. The
   * settings object must be a PreferenceStore, or the cast throws.
   */
  public void storeActivityState(SettingsStore settings, ActivityType activity, GeofenceTransition transition) {
    // Transition to activity (enter) or from activity (exit)?
    if (GeofenceTransition.ENTER == transition) {
      ((PreferenceStore) settings).putString("s_plot_current_activity", activity.shortCode, false);
    } else {
      PreferenceStore store = (PreferenceStore) settings;
      store.putString("s_plot_current_activity", "", false);
      store.putString("s_plot_previous_activity", activity.shortCode, false);
    }
  }

  public void reportActivityChange(
      EventManager eventManager, Date time, Option<Trigger> trigger,
      ActivityType currentActivity, ActivityType previousActivity
  ) {
    // The map holds exactly two entries, one for each activity code, under "currentActivity" and
    // "previousActivity".
    final HashMap<String, String> data = new HashMap<>(2);
    data.put("currentActivity", currentActivity.shortCode);
    data.put("previousActivity", previousActivity.shortCode);
    // The trigger is passed on unchanged, so the event is tied to the same trigger context as the
    // caller.
    eventManager.recordEventWithContext("activity_changed", time, data, trigger);
  }
}
