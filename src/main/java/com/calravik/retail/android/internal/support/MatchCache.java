package com.calravik.retail.android.internal.support;

import com.calravik.retail.android.internal.core.MatchResult;

import java.util.Collection;

/**
 * The last beacon query: its result and the beacons it was made for, reused while fresh.
 */
public final class MatchCache {
    public final long maxAgeMillis;
    public long timestamp;
    public Collection<?> triggers;
    public MatchResult result;

    public MatchCache(long maxAgeMillis) {
        this.maxAgeMillis = maxAgeMillis;
    }

    public boolean isFresh() {
        return result != null && System.currentTimeMillis() - timestamp < maxAgeMillis;
    }
}
