/*
 * Supplies the location subsystem's collaborators: the requester, an optional listener, region
 * handler and maximum age, trigger handling and an accuracy provider. It also builds a delivery
 * session, a tracker and beacon intent handlers for each DatabaseConnection it is given.
 */
package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.storage.DatabaseConnection;
import com.calravik.retail.android.internal.core.IntentHandler;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;

public interface LocationProvider {
  LocationRequester getLocationRequester();
  Option<LocationEventHandler> findListener();
  Option<BeaconHandler> findCurrentRegion();
  Option<Integer> getMaxAgeSeconds();
  LocationDelivery createSession(DatabaseConnection connection);
  TriggerHandler getLocationConfig();
  SignificantLocationTrigger createTracker(DatabaseConnection connection);
  TriggerController getEventSink();
  LocationAccuracyProvider getTimeSource();
  Collection<IntentHandler> getNearbyBeacons(DatabaseConnection connection);
}
