package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.exceptions.HttpException;
import com.calravik.retail.android.internal.http.HttpRequest;
import com.calravik.retail.android.internal.http.HttpResponse;
import com.calravik.retail.android.internal.monitoring.MetricsTracker;
import com.calravik.retail.android.internal.util.Option;
import com.google.firebase.perf.metrics.HttpMetric;

import java.util.HashMap;
import java.util.Map;

/**
 * Firebase Performance traces and HTTP metrics for the SDK's work. Only debuggable apps trace;
 * otherwise every call does nothing.
 */
public final class GeofenceStore extends MetricsTracker {
    public final boolean tracingEnabled;
    /** Open HTTP metrics by request; HttpRequest compares by value. */
    public final Map<HttpRequest, HttpMetric> httpMetrics = new HashMap<>();

    public GeofenceStore(boolean enabled) {
        super(enabled);
        this.tracingEnabled = enabled;
    }

    public void stopTrace() {
        if (enabled && trace != null) {
            trace.stop();
            trace = null;
        }
    }

    /**
     * Notes on the data update's trace whether a response arrived and what started the update (the
     * matcher set it before the uploader began this trace). The trace goes on while the response is
     * saved (save_time_ms); flush() ends it.
     */
    public void stopTraceWithResponse(Option<?> response) {
        if (enabled && trace != null) {
            trace.putAttribute("has_response", String.valueOf(response.isDefined()));
            if (triggerMode != null) {
                trace.putAttribute("trigger_mode", triggerMode.name());
            }
            trace.putAttribute("app_state", appState.name());
        }
    }

    /** Ends the data-update trace, if one is still running. */
    public void flush() {
        stopTrace();
    }

    public void stopHttpMetric(HttpRequest request, Option<?> response) {
        HttpMetric metric = httpMetrics.remove(request);
        if (metric == null) {
            return;
        }
        if (response.isDefined() && response.get() instanceof HttpResponse) {
            metric.setHttpResponseCode(((HttpResponse<?>) response.get()).code);
        }
        metric.stop();
    }

    public void stopHttpMetricWithError(HttpRequest request, int code, HttpException error) {
        HttpMetric metric = httpMetrics.remove(request);
        if (metric == null) {
            return;
        }
        metric.setHttpResponseCode(code);
        metric.putAttribute("error", String.valueOf(error.getMessage()));
        metric.stop();
    }
}
