package com.calravik.retail.android.internal.common;

import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.storage.SegmentationHistoryTable;

/**
 * Whether the app is in the foreground, with the clock and the segmentation history that the
 * notification store checks against.
 */
public final class AppStateTracker {
    /** Whether the app was in the foreground. */
    public enum AppState {
        FOREGROUND, BACKGROUND
    }

    public final Clock clock;
    public final SegmentationHistoryTable history;

    public AppStateTracker(Clock clock, SegmentationHistoryTable history) {
        this.clock = clock;
        this.history = history;
    }
}
