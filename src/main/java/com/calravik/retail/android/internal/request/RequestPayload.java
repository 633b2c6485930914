package com.calravik.retail.android.internal.request;

import com.calravik.retail.android.internal.model.StoredGeohash;
import com.calravik.retail.android.internal.model.LocationUpdate;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The body of a data update: events to store, and the location whose nearby campaigns and regions
 * are asked for. geohashes are the areas held on the device with their versions, so that the
 * server sends only what changed.
 */
public final class RequestPayload {
    /** Region types always asked for; "beacon" is added when beacons are synced. */
    public static final List<String> DEFAULT_TYPES = Collections.singletonList("geofence");

    public final Option<String> deviceId;
    public final List<EventRecord> events;
    public final LocationUpdate location;
    public final float locationRadius;
    public final Option<Long> locationTimestamp;
    public final Option<String> advertisingId;
    public final Option<Boolean> advertisingOptOut;
    public final Map<String, String> segmentationProperties;
    public final List<String> types;
    public final RequestOptions options;
    public final Collection<StoredGeohash> geohashes;
    public final Option<Boolean> privateMode;

    public RequestPayload(Option<String> deviceId, List<EventRecord> events, LocationUpdate location, float locationRadius,
                          Option<Long> locationTimestamp, Option<String> advertisingId, Option<Boolean> advertisingOptOut,
                          Map<String, String> segmentationProperties, List<String> types, RequestOptions options,
                          Collection<StoredGeohash> geohashes, Option<Boolean> privateMode) {
        this.deviceId = deviceId;
        this.events = events;
        this.location = location;
        this.locationRadius = locationRadius;
        this.locationTimestamp = locationTimestamp;
        this.advertisingId = advertisingId;
        this.advertisingOptOut = advertisingOptOut;
        this.segmentationProperties = segmentationProperties;
        this.types = types;
        this.options = options;
        this.geohashes = geohashes;
        this.privateMode = privateMode;
    }
}
