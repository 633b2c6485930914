package com.calravik.retail.android.internal.storage;

import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.support.MatchCache;

/**
 * The region queries as the beacon matcher calls them, with its last result. Beacons are ranged
 * about once a second, so a result is reused for a minute while the same beacons are seen.
 */
public abstract class MatchQueryStore extends RegionDao {
    public final Clock clock;
    public final MatchCache lastMatchCache = new MatchCache(60000L);

    MatchQueryStore(Clock clock, DatabaseConnection dbHelper) {
        super(clock, dbHelper);
        this.clock = clock;
    }
}
