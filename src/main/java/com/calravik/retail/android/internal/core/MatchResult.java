package com.calravik.retail.android.internal.core;

import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.MatchRecord;
import com.calravik.retail.android.internal.model.RegionEvent;
import com.calravik.retail.android.internal.scanning.ScanResult;

import java.util.List;

/**
 * The regions a query found near a location, with the regions it examined and why each did or did
 * not match, and for beacons the matches still being tracked.
 */
public class MatchResult implements ScanResult {
    public final List<GeofenceEvent> matches;
    public final List<RegionEvent> regionEvents;
    public final List<MatchRecord> trackedMatches;

    public MatchResult(List<GeofenceEvent> matches, List<RegionEvent> regionEvents, List<MatchRecord> trackedMatches) {
        this.matches = matches;
        this.regionEvents = regionEvents;
        this.trackedMatches = trackedMatches;
    }

    /** A match result needs nothing done after it is handled. */
    @Override
    public void done() {
    }
}
