package com.calravik.retail.android.internal.performance;

import com.google.firebase.perf.metrics.Trace;

/**
 * The current performance trace, when tracing is on (debuggable apps only).
 */
public class PerformanceTracer {
    public final boolean enabled;
    public Trace trace;

    public PerformanceTracer(boolean enabled) {
        this.enabled = enabled;
    }
}
