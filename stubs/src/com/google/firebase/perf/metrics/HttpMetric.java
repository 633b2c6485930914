package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Performance's {@code HttpMetric}: the timing, response code, sizes and
 * attributes of one HTTP request, kept in memory. They go to the log when it stops.
 */
public class HttpMetric {
    private static final String TAG = "FirebasePerformance";

    private final String url;
    private final String method;
    private final Map<String, String> attributes = new HashMap<>();
    private int responseCode;
    private long responsePayloadSize = -1;
    private String responseContentType;
    private long startMs = -1;
    private long stopMs = -1;

    public HttpMetric(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public synchronized void start() {
        if (startMs < 0) {
            startMs = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void stop() {
        // Stopping a metric that never started or already stopped does nothing.
        if (startMs < 0 || stopMs >= 0) {
            return;
        }
        stopMs = SystemClock.elapsedRealtime();
        Log.d(TAG, method + " " + url + ": " + responseCode + " in " + (stopMs - startMs) + " ms, "
                + responsePayloadSize + " bytes " + responseContentType + ", " + attributes);
    }

    public synchronized void setHttpResponseCode(int code) {
        responseCode = code;
    }

    public synchronized void setResponsePayloadSize(long bytes) {
        responsePayloadSize = bytes;
    }

    public synchronized void setResponseContentType(String contentType) {
        responseContentType = contentType;
    }

    public synchronized void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public synchronized String getAttribute(String attribute) {
        return attributes.get(attribute);
    }
}
