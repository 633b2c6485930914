package com.calravik.retail.android.internal.monitoring;

import com.calravik.retail.android.internal.common.AppStateTracker.AppState;
import com.calravik.retail.android.internal.performance.PerformanceTracer;
import com.google.firebase.perf.FirebasePerformance;

/**
 * Starts the data-update trace and tags it with what triggered the update and whether the app
 * was in the foreground.
 */
public class MetricsTracker extends PerformanceTracer {
    /** What started a data update. */
    public enum TriggerMode {
        JOB, SLC, FORCED, MONITORED_GEOFENCE, PUSH
    }

    public TriggerMode triggerMode;
    public AppState appState = AppState.BACKGROUND;

    public MetricsTracker(boolean enabled) {
        super(enabled);
    }

    public void startTrace() {
        if (enabled) {
            trace = FirebasePerformance.getInstance().newTrace("dataupdate_trace");
            trace.start();
        }
    }

    public void setTriggerMode(TriggerMode mode) {
        triggerMode = mode;
        if (enabled && trace != null) {
            trace.putAttribute("trigger_mode", mode.name());
        }
    }

    public void setAppState(AppState state) {
        appState = state;
        if (enabled && trace != null) {
            trace.putAttribute("app_state", state.name());
        }
    }

    /** Forgets the trace and its tags. */
    public void reset() {
        trace = null;
        triggerMode = null;
        appState = AppState.BACKGROUND;
    }
}
