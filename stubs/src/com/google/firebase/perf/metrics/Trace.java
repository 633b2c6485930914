package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Performance's {@code Trace}: a named, timed span with counters and
 * attributes, kept in memory. Its duration and values go to the log when it stops.
 */
public class Trace {
    private static final String TAG = "FirebasePerformance";

    private final String name;
    private final Map<String, Long> metrics = new HashMap<>();
    private final Map<String, String> attributes = new HashMap<>();
    private long startMs = -1;
    private long stopMs = -1;

    public Trace(String name) {
        this.name = name;
    }

    public synchronized void start() {
        // As with the real trace, a second start is ignored.
        if (startMs < 0) {
            startMs = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void stop() {
        // Stopping a trace that never started or already stopped does nothing.
        if (startMs < 0 || stopMs >= 0) {
            return;
        }
        stopMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "Trace " + name + ": " + (stopMs - startMs) + " ms, " + metrics + ", " + attributes);
    }

    public synchronized void putMetric(String metricName, long value) {
        metrics.put(metricName, value);
    }

    public synchronized long getLongMetric(String metricName) {
        Long value = metrics.get(metricName);
        return value == null ? 0 : value;
    }

    public synchronized void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public synchronized String getAttribute(String attribute) {
        return attributes.get(attribute);
    }
}
