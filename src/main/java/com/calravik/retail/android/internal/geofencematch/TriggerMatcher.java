/*
 * Holds the stores, context and logger used for trigger matching, and compares a region's custom
 * fields with boundary maps. pendingRegions starts as Collections.emptyList(), which is immutable,
 * so adding to it throws UnsupportedOperationException until a new list is assigned.
 */
package com.calravik.retail.android.internal.geofencematch;

import android.content.Context;

import com.calravik.retail.android.internal.background.ContextualPageObserver;
import com.calravik.retail.android.internal.background.ContextualPageTarget;
import com.calravik.retail.android.internal.data.BeaconStore;
import com.calravik.retail.android.internal.data.Config;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.support.Logger;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class TriggerMatcher implements Marker2, Sentinel {
    public Config regionStore;
    public BeaconStore beaconStore;
    public ContextualPageTarget matchingStore;
    public ContextualPageObserver trackerStore;
    public Context context;
    public Logger tracer;
    public List<GeofenceEvent> pendingRegions;

    public TriggerMatcher(final Config regionStore,
            final BeaconStore beaconStore,
            final ContextualPageTarget matchingStore,
            final ContextualPageObserver trackerStore,
            final Context context,
            final Logger tracer) {

        // Set before the other fields, so the list is never null after construction.
        this.pendingRegions = Collections.emptyList();
        this.regionStore = regionStore;
        this.beaconStore = beaconStore;
        this.matchingStore = matchingStore;
        this.trackerStore = trackerStore;
        this.context = context;
        this.tracer = tracer;
    }

    /**
     * True only when the region's custom fields equal some boundary map exactly, with the same
     * keys and values. A partial overlap does not count, and an empty collection gives false.
     */
    public final boolean hasMatchingProperties(GeofenceEvent geofence, Collection<? extends Map<String, String>> boundaries) {
        for (Map<String, String> boundary : boundaries) {
            // Map.equals compares entries only, so a HashMap and a TreeMap with the same single
            // entry are equal regardless of implementation or order.
            if (geofence.externalProperties.equals(boundary)) {
                return true;
            }
        }

        // Reached when no boundary matched, including when the collection is empty.
        return false;
    }

}
