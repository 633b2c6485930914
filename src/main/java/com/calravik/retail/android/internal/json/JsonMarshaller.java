/*
 * Turns the SDK's request data into org.json values. payloadToJson builds the whole update body
 * and calls eventsToJson for the event list, and eventsToJson calls mapToJson for each event's
 * extra map. The two helpers let JSONException escape to the caller. payloadToJson, the only
 * method that returns a string, wraps that exception in MarshallerException; since it declares no
 * throws clause, its callers need no checked handling. Optional values are written only when
 * defined, while events, location, types, options and geohashes are always present, possibly as
 * empty arrays.
 */
package com.calravik.retail.android.internal.json;

import com.calravik.retail.android.internal.exceptions.MarshallerException;
import com.calravik.retail.android.internal.model.StoredGeohash;
import com.calravik.retail.android.internal.request.EventRecord;
import com.calravik.retail.android.internal.request.RequestOptions;
import com.calravik.retail.android.internal.request.RequestPayload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Writes the bodies sent to the SDK's server as JSON. Values that are absent are left out, not
 * sent as null.
 */
public final class JsonMarshaller {
    private JsonMarshaller() {
    }

    /**
     * Keeps the list order, and an empty list gives []. For example, an event with extra {"a":"1"}
     * becomes an object with id, type, ageSeconds and "extra":{"a":"1"}.
     */
    public static JSONArray eventsToJson(List<EventRecord> events) throws JSONException {
        JSONArray array = new JSONArray();
        for (EventRecord event : events) {
            JSONObject json = new JSONObject();
            json.put("id", event.id);
            json.put("type", event.type);
            json.put("ageSeconds", event.ageSeconds);
            // A null extra would fail on entrySet in mapToJson, so the key is left out instead of
            // being sent as null.
            if (event.extra != null) {
                json.put("extra", mapToJson(event.extra));
            }
            array.put(json);
        }
        return array;
    }

    /**
     * Each entry becomes a string property, and JSONObject.put drops an entry whose value is null.
     */
    public static JSONObject mapToJson(Map<String, String> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }

    /** The data update's body; a value JSON can't hold (a NaN location) ends in MarshallerException. */
    public static String payloadToJson(RequestPayload payload) {
        try {
            JSONObject json = new JSONObject();
            if (payload.deviceId.isDefined()) {
                json.put("deviceId", payload.deviceId.get());
            }
            json.put("events", eventsToJson(payload.events));
            JSONObject location = new JSONObject();
            // The coordinates and radius go in through put with double values, which throws
            // JSONException for NaN or infinity; that is the failure payloadToJson turns into
            // MarshallerException.
            location.put("latitude", payload.location.latitude);
            location.put("longitude", payload.location.longitude);
            location.put("radius", (double) payload.locationRadius);
            if (payload.locationTimestamp.isDefined()) {
                location.put("timestamp", payload.locationTimestamp.get());
            }
            json.put("location", location);
            if (payload.advertisingId.isDefined()) {
                json.put("advertisingId", payload.advertisingId.get());
            }
            if (payload.advertisingOptOut.isDefined()) {
                json.put("advertisingOptOut", payload.advertisingOptOut.get());
            }
            if (!payload.segmentationProperties.isEmpty()) {
                json.put("segmentationProperties", mapToJson(payload.segmentationProperties));
            }
            json.put("types", new JSONArray(payload.types));
            RequestOptions options = payload.options;
            json.put("options", new JSONObject()
                    .put("trigger", options.trigger)
                    .put("batteryLevel", options.batteryLevel)
                    .put("charging", options.charging)
                    .put("connectivity", options.connectivity)
                    .put("cellular", options.cellular)
                    .put("roaming", options.roaming));
            // Always sent, as [] when no geohashes are stored, and each entry is an object with
            // value and version.
            JSONArray geohashes = new JSONArray();
            for (StoredGeohash geohash : payload.geohashes) {
                geohashes.put(new JSONObject().put("value", geohash.value).put("version", geohash.version));
            }
            json.put("geohashes", geohashes);
            if (payload.privateMode.isDefined()) {
                json.put("privateMode", payload.privateMode.get());
            }
            return json.toString();
        } catch (JSONException e) {
            throw new MarshallerException(e);
        }
    }
}
