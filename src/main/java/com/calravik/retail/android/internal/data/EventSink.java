/*
 * Declares the two upload calls the SDK uses to send a batch of events to its server. Both take
 * the same optional advertising id, opt-out flag, app key and trigger, plus the segmentation
 * properties map.
 */
package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.api.DataClient;
import com.calravik.retail.android.internal.model.StoredGeohash;
import com.calravik.retail.android.internal.model.LocationUpdate;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Sends events to the SDK's server, alone or with a request for what is near a location
 * (EventUploader).
 */
public interface EventSink extends DataClient {
    /**
     * The outcome is not returned; failures are handed to errorListener.
     */
    void sendEvents(Set<Event> events, Option<String> advertisingId, Option<Boolean> advertisingOptOut,
                    Map<String, String> segmentationProperties, ErrorListener errorListener, Option<String> appKey,
                    Option<Trigger> trigger);

    /**
     * Along with the events, carries the last location with its radius and optional timestamp,
     * whether beacons are included, the trigger source, battery and charging state, network type
     * and roaming, and the stored geohashes to delete; results go to callback.
     */
    void sendEventsAndLoadNotifications(Set<Event> events, LocationUpdate lastLocation, float locationRadius,
                                        Option<Long> locationTimestamp, Option<String> advertisingId,
                                        Option<Boolean> advertisingOptOut, Map<String, String> segmentationProperties,
                                        LoadCallback callback, Option<String> appKey, boolean includeBeacons,
                                        TriggerSource triggerType, int batteryLevel, boolean charging, String connectivity,
                                        boolean cellular, boolean roaming, Collection<StoredGeohash> geofencesToDelete,
                                        Option<Trigger> trigger);
}
