/*
 * Contract for delivering an optional location fix with optional lists of entered and exited
 * geofence events, for delivering a bare event, and for registering a LocationToken.
 */
package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.util.Option;

import java.util.List;

public interface LocationDelivery {
  void deliverResult(
      Option<LocationFix> location,
      Option<List<GeofenceEvent>> enterGeofenceEvents,
      Option<List<GeofenceEvent>> exitGeofenceEvents,
      IntentCallback callback
  );

  void deliverEvent(IntentCallback callback);
  void registerToken(LocationToken token);
}
