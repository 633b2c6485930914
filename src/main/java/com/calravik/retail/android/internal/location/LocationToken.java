package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.util.Option;

import java.util.Set;

/**
 * The geofence engine as LocationDelivery.registerToken receives it: told when monitored
 * geofences fire (an empty set asks for a fresh location and match).
 */
public interface LocationToken {
    void onGeofenceTriggered(Set<String> geofenceIds, IntentCallback callback, Option<Trigger> trigger);
}
