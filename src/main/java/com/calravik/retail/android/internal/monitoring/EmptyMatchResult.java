package com.calravik.retail.android.internal.monitoring;

import com.calravik.retail.android.internal.core.MatchResult;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.MatchRecord;
import com.calravik.retail.android.internal.model.RegionEvent;

import java.util.Collections;

/**
 * A match result with nothing in it, handed on when monitoring is reset.
 */
public final class EmptyMatchResult {
    public static final MatchResult INSTANCE = new MatchResult(Collections.<GeofenceEvent>emptyList(),
            Collections.<RegionEvent>emptyList(), Collections.<MatchRecord>emptyList());

    private EmptyMatchResult() {
    }
}
