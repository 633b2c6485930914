/*
 * Reacts to location fixes by asking for a geofence match only after significant movement. A fix
 * within 50 of the stored last location (measured by Conversions.distance) is logged and dropped.
 * Any other fix opens a trigger context, passes it to locationSink to schedule a match, and then
 * releases the context. locationSink isn't set by the constructor and must be assigned before a
 * significant fix arrives. Subclasses provide onStart and onTrigger.
 */
package com.calravik.retail.android.internal.location;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.background.IntentContext;
import com.calravik.retail.android.internal.background.PlotContextRegistry;
import com.calravik.retail.android.internal.common.Conversions;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.common.Preconditions;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.IntentHandler;
import com.calravik.retail.android.internal.geofencematch.GeofenceMatchService;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.LocationUpdate;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

/**
 * Reacts to significant location updates by scheduling a geofence match.
 */
public abstract class SignificantLocationTrigger implements IntentHandler {
  public final Context context;
  public final SettingsStore settings;
  public LocationSink locationSink;
  public IntentContext eventRecorder;

  /**
   * Each collaborator is passed to Preconditions.checkNotNull before it is stored.
   */
  public SignificantLocationTrigger(Context context, SettingsStore settings, IntentContext eventRecorder) {
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(settings);
    Preconditions.checkNotNull(eventRecorder);
    this.context = context;
    this.settings = settings;
    this.eventRecorder = eventRecorder;
  }

  public abstract void onStart(IntentCallback intentCallback);
  public abstract void onTrigger(int triggerId, IntentCallback intentCallback);

  public void onLocationUpdate(Option<LocationFix> location, IntentCallback intentCallback, SQLiteDatabase db) {
    // An empty Option is ignored: nothing is logged and no match is scheduled.
    if (!location.isEmpty()) {
      LocationFix l = location.get();
      // The settings object must be a PreferenceStore, or the cast throws.
      Option<LocationUpdate> lastLocation = ((PreferenceStore) settings).getLastLocation();

      // If no last location is stored, every fix counts as significant.
      if (!lastLocation.isEmpty()) {
        LocationUpdate lu = lastLocation.get();
        double distance = Conversions.distance(l.latitude, l.longitude, lu.latitude, lu.longitude);

        // The comparison is inclusive: a distance of exactly 50 is ignored, while 50.1 goes on to
        // a match.
        if (distance <= 50) {
          if (SdkLog.debugEnabled)
            SdkLog.log(context, None.getInstance(), "SlcTrigger","Ignoring SLC location update, movement not significant - %.4f,%.4f (%d)", l.latitude, l.longitude, (int)l.accuracy);

          return;
        }
      }

      // releaseContext is reached only if scheduleMatch returns normally.
      Option<Trigger> t = ((PlotContextRegistry) eventRecorder).createContext(TriggerSource.TRIGGER_SLC, "", this.getClass());

      // The log entry is tagged with the new trigger context t.
      if (SdkLog.debugEnabled) {
        SdkLog.log(context, t, "SlcTrigger","Detected significant movement - %.4f,%.4f (%d)", l.latitude, l.longitude, (int)l.accuracy);
      }

      //schedule a geofence match execution
      ((GeofenceMatchService) locationSink).onSignificantLocationChange(intentCallback, db, t);
      ((PlotContextRegistry) eventRecorder).releaseContext(t);
    }
  }
}
