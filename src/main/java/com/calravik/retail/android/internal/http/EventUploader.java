/*
 * Sends batches of events to the server by HTTP POST, either alone to /storeEvents or together
 * with location and device state to /storeEventsAndLoadNotifications, whose reply comes back as a
 * DataUpdateResponse. Both methods follow the same steps. They skip the request when there is no
 * app key, turn the events into EventRecords aged in seconds, and drop the device and advertising
 * ids in private mode. Then they marshal JSON and post it with the app key as the Basic auth
 * password. Results arrive asynchronously through HttpClient callbacks and go to the caller's
 * listener with the original events and trigger, while the second method also records a
 * performance trace in the shared GeofenceStore.
 */
package com.calravik.retail.android.internal.http;

import com.google.firebase.perf.FirebasePerformance;
import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.data.EventSink;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.platform.DeviceIdProvider;
import com.calravik.retail.android.internal.errors.ErrorInfo;
import com.calravik.retail.android.internal.exceptions.HttpException;
import com.calravik.retail.android.internal.exceptions.MarshallerException;
import com.calravik.retail.android.internal.schema.DataUpdateResponse;
import com.calravik.retail.android.internal.json.ErrorResponseParser;
import com.calravik.retail.android.internal.json.JsonMarshaller;
import com.calravik.retail.android.internal.model.StoredGeohash;
import com.calravik.retail.android.internal.model.LocationUpdate;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.parsing.ExecutionPolicy;
import com.calravik.retail.android.internal.request.EventRecord;
import com.calravik.retail.android.internal.request.RequestOptions;
import com.calravik.retail.android.internal.request.RequestPayload;
import com.calravik.retail.android.internal.services.GeofenceStore;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventUploader implements EventSink {
    public final HttpClient httpClient;
    public final DeviceIdProvider deviceIds;
    public final Clock clock;
    public final SettingsStore preferences;
    /**
     * Holds the performance-monitoring switch and the current trace:
     * sendEventsAndLoadNotifications starts the trace, and its callbacks add metrics to it and
     * stop it.
     */
    public final GeofenceStore metrics;

    /**
     * Always empty here and passed as the extra headers of every request, so no custom headers are
     * added.
     */
    public final Map<String, String> headers;
    private final String baseUrl;

    public EventUploader(HttpClient httpClient, Clock clock, DeviceIdProvider deviceIds, String baseUrl, GeofenceStore metrics, SettingsStore preferences) {
        this.baseUrl = baseUrl;
        this.httpClient = httpClient;
        this.clock = clock;
        this.deviceIds = deviceIds;
        this.metrics = metrics;
        this.headers = Collections.emptyMap();
        this.preferences = preferences;
    }

    @Override
    public void sendEvents(final Set<Event> events, Option<String> advertisingId, Option<Boolean> advertisingOptOut, Map<String, String> segmentationProperties, final ErrorListener errorListener, Option<String> appKey, final Option<Trigger> trigger) {
        // Without an app key nothing is sent, yet the listener gets the same success call it gets
        // after a delivered upload.
        if (appKey.isEmpty()) {
            errorListener.onSuccess(events, trigger);
            return;
        }

        try {
            URI uri = new URI(url("/storeEvents"));
            List<EventRecord> eventRecords = toEventRecords(events);

            // A missing preference counts as false here, so device and advertising ids are dropped
            // only when private mode is explicitly true.
            boolean privateMode = preferences.getBoolean("PLOT_PRIVATE_MODE").getOrElse(false);
            final Option<String> deviceId = privateMode ? None.<String>getInstance() : new Some<>(deviceIds.getOrCreateDeviceId());
            advertisingId = privateMode ? None.<String>getInstance() : advertisingId;
            // Read again as an Option so the privateMode key is sent only when the preference
            // exists: unset sends both ids and no key, true sends no ids and privateMode true,
            // false sends both ids and privateMode false.
            Option<Boolean> privateModeFlag = preferences.getBoolean("PLOT_PRIVATE_MODE");

            String json;
            JSONObject innerObject = new JSONObject();

            try {
                if (deviceId.isDefined())
                    innerObject.put("deviceId", deviceId.get());

                innerObject.put("events", JsonMarshaller.eventsToJson(eventRecords));

                if (advertisingId.isDefined())
                    innerObject.put("advertisingId", advertisingId.get());

                if (advertisingOptOut.isDefined())
                    innerObject.put("advertisingOptOut", advertisingOptOut.get());

                if (!segmentationProperties.isEmpty())
                    innerObject.put("segmentationProperties", JsonMarshaller.mapToJson(segmentationProperties));

                if (privateModeFlag.isDefined()) {
                    innerObject.put("privateMode", privateModeFlag.get());
                }
            } catch (JSONException e) {
                // The method declares no checked exceptions, so MarshallerException is unchecked;
                // it propagates to the caller synchronously, because the outer catch only handles
                // URISyntaxException and never reaches errorListener.
                throw new MarshallerException(e);
            }

            json = innerObject.toString();

            // The app key is the password and the username is empty, so the client sends Basic
            // auth for ':' followed by the key.
            HttpRequest httpRequest = new HttpRequest(uri, HttpRequest.Method.POST, new Some<>(new HttpRequest.Credentials("", appKey.get())), headers, new Some<>(json));

            StringResponseCallback responseCallback = new StringResponseCallback() {
                @Override
                public void onResponse(HttpResponse<String> result) {
                    try {
                        // An empty body counts as success, and a non-empty body must parse as an
                        // ErrorInfo with success true. Otherwise an HttpException built from its
                        // message and code goes to onFailure, and parse errors reach onFailure
                        // through the same catch.
                        if (result.body != null && !result.body.isEmpty()) {
                            ErrorInfo error = ErrorResponseParser.parse(result.body);
                            if (!error.success)
                                throw new HttpException(HttpException.buildMessage(error.message, error.code));
                        }
                        errorListener.onSuccess(events, trigger);
                    } catch (Exception e) {
                        errorListener.onFailure(events, e, trigger);
                    }
                }

                @Override
                public void onError(Option<HttpResponse<String>> response, Option<Exception> exception) {
                    try {
                        // A response, if present, is parsed for the server's message and code;
                        // with none, the transport exception is rethrown so the single catch hands
                        // it to onFailure.
                        if (!response.isEmpty()) {
                            ErrorInfo error = ErrorResponseParser.parse(response.get().body);
                            throw new HttpException(HttpException.buildMessage(error.message, error.code));
                        } else {
                            throw exception.get();
                        }
                    } catch (Exception e) {
                        errorListener.onFailure(events, e, trigger);
                    }
                }
            };

            this.httpClient.executeAsyncString(httpRequest, responseCallback);
        } catch (URISyntaxException e) {
            // A malformed base URL or plot.api.url value fails the batch synchronously, before any
            // request is made.
            errorListener.onFailure(events, e, trigger);
        }
    }

    @Override
    public void sendEventsAndLoadNotifications(final Set<Event> events, LocationUpdate lastLocation, float locationRadius, Option<Long> locationTimestamp, Option<String> advertisingId, Option<Boolean> advertisingOptOut, Map<String, String> segmentationProperties, final LoadCallback callback, Option<String> appKey, boolean includeBeacons, TriggerSource triggerType, int batteryLevel, boolean charging, String connectivity, boolean cellular, boolean roaming, Collection<StoredGeohash> geofencesToDelete, final Option<Trigger> trigger) {
        if (appKey.isEmpty()) {
            // The same no-key shortcut as sendEvents: onData gets an empty response, and the empty
            // appKey is passed through.
            callback.onData(events, lastLocation, None.<DataUpdateResponse>getInstance(), appKey, trigger);
            return;
        }

        // Performance tracing is best effort; failures are ignored
        try {
            // The trace is stored on metrics so the callbacks and the stopTrace calls below can
            // reach it; it starts before the payload is built.
            if (metrics.enabled) {
                (metrics.trace = FirebasePerformance.getInstance().newTrace("dataupdate_trace")).start();
            }
        } catch (Exception e) {
        }

        try {
            // Taken before marshalling, so network_request_time_ms covers payload building, the
            // async hand-off and the network round trip.
            final long startTime = System.currentTimeMillis();
            URI uri = new URI(url("/storeEventsAndLoadNotifications"));
            List<EventRecord> eventRecords = toEventRecords(events);

            List<String> types;
            if (includeBeacons) {
                // The default list is copied before beacon is added, which leaves the shared
                // DEFAULT_TYPES unchanged; without beacons the shared list is used as is.
                types = new ArrayList<>(RequestPayload.DEFAULT_TYPES);
                types.add("beacon");
            } else {
                types = RequestPayload.DEFAULT_TYPES;
            }

            // The device's state, as DataUpdater passes it.
            RequestOptions requestOptions = new RequestOptions(cellular, connectivity, charging, triggerType.value, batteryLevel, roaming);

            // The same private-mode rule as in sendEvents: true drops deviceId and advertisingId,
            // and privateModeFlag carries the raw preference, which may be unset.
            boolean privateMode = preferences.getBoolean("PLOT_PRIVATE_MODE").getOrElse(false);
            Option<String> deviceId = privateMode ? None.<String>getInstance() : new Some<>(deviceIds.getOrCreateDeviceId());
            advertisingId = privateMode ? None.<String>getInstance() : advertisingId;
            Option<Boolean> privateModeFlag = preferences.getBoolean("PLOT_PRIVATE_MODE");

            RequestPayload payload = new RequestPayload(deviceId, eventRecords, lastLocation, locationRadius, locationTimestamp, advertisingId, advertisingOptOut, segmentationProperties, types, requestOptions, geofencesToDelete, privateModeFlag);

            String json = JsonMarshaller.payloadToJson(payload);

            HttpRequest httpRequest = new HttpRequest(uri, HttpRequest.Method.POST, new Some<>(new HttpRequest.Credentials("", appKey.get())), headers, new Some<>(json));

            final Option<String> appKeyOption = appKey;

            ResponseCallback<DataUpdateResponse> responseCallback = new ResponseCallback<DataUpdateResponse>() {
                @Override
                public void onResponse(HttpResponse<DataUpdateResponse> httpResponse) {
                    // Metric writes are wrapped in their own try blocks so that a failing trace
                    // never stops the result from reaching callback.
                    long requestTime = System.currentTimeMillis() - startTime;
                    try {
                        if (metrics.enabled) {
                            metrics.trace.putMetric("network_request_time_ms", requestTime);
                        }
                    } catch (Exception e) {
                    }
                    int code = httpResponse.code;
                    try {
                        if (metrics.enabled) {
                            metrics.trace.putAttribute("response_code", Integer.toString(code));
                        }
                    } catch (Exception e) {
                    }
                    // Only 2xx bodies are passed on, wrapped in Some. An exception thrown while
                    // stopping the trace or from onData itself is turned into onSendFailed.
                    if (200 <= code && code < 300) {
                        try {
                            Option<DataUpdateResponse> geohashResponse = new Some<>(httpResponse.body);
                            metrics.stopTraceWithResponse(geohashResponse);
                            callback.onData(events, lastLocation, geohashResponse, appKeyOption, trigger);
                        } catch (Exception e) {
                            callback.onSendFailed(events, e, trigger);
                        }
                    } else {
                        // For other codes the message carries only the status code, for example
                        // "500", with no server message.
                        HttpException e = new HttpException(HttpException.buildMessage(None.<String>getInstance(), new Some<>(Integer.toString(httpResponse.code))));
                        callback.onSendFailed(events, e, trigger);
                    }
                }

                @Override
                public void onError(Option<HttpResponse<DataUpdateResponse>> httpResponseOption, Option<Exception> exceptionOption) {
                    long requestTime = System.currentTimeMillis() - startTime;
                    try {
                        if (metrics.enabled) {
                            metrics.trace.putMetric("network_request_time_ms", requestTime);
                        }
                    } catch (Exception e) {
                    }
                    // Forwards the exception from the client without looking at the response
                    // option.
                    callback.onSendFailed(events, exceptionOption.get(), trigger);
                }
            };

            // ExecutionPolicy.INSTANCE fills the parser slot, which turns the response body into a
            // DataUpdateResponse.
            this.httpClient.executeAsync(httpRequest, responseCallback, ExecutionPolicy.INSTANCE);
        } catch (URISyntaxException e) {
            // Stops the trace started above, since no callback will run to stop it.
            callback.onSendFailed(events, e, trigger);
            metrics.stopTrace();
        }
    }

    /**
     * The endpoint under the base URL. The system property plot.api.url points the SDK at another server (a stand-in
     * for runs and tests); it is read at each request, since the SDK starts with the process, before a run sets it.
     */
    private String url(String endpoint) {
        // No separator is inserted, so a base ending in /api gives .../api/storeEvents.
        return System.getProperty("plot.api.url", baseUrl) + endpoint;
    }

    /**
     * Each event becomes one record whose age is whole seconds before now, truncated toward zero:
     * an event 90,500 ms old gives 90, and a timestamp in the future gives a negative age.
     */
    public final List<EventRecord> toEventRecords(Set<Event> events) {
        List<EventRecord> ret = new ArrayList<>(events.size());
        // One time reading serves the whole batch, so all ages share the same reference point.
        long now = new Date().getTime();
        for (Event event : events) {
            EventRecord record = new EventRecord(event.getId(), event.getType(), (int) ((now - event.getTime().getTime()) / 1000), event.getExtra());
            ret.add(record);
        }
        return ret;
    }
}
