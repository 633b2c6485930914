package com.google.firebase.perf;

import com.google.firebase.perf.metrics.HttpMetric;
import com.google.firebase.perf.metrics.Trace;

import java.net.URL;

/**
 * Stand-in for Firebase Performance Monitoring's {@code FirebasePerformance}. The only served
 * version (22.0.5) needs Remote Config, Dagger and protobuf at run time and newer androidx than
 * Debian's aapt links, so this hands out traces and HTTP metrics that keep their values in memory
 * and report nowhere (there is no Firebase backend here).
 */
public class FirebasePerformance {
    private static final FirebasePerformance INSTANCE = new FirebasePerformance();

    private FirebasePerformance() {
    }

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    public Trace newTrace(String name) {
        return new Trace(name);
    }

    public HttpMetric newHttpMetric(URL url, String httpMethod) {
        return new HttpMetric(url.toString(), httpMethod);
    }
}
