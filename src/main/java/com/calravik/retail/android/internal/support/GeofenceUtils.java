package com.calravik.retail.android.internal.support;

import com.calravik.retail.android.internal.model.GeofenceEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sorting matched regions for a match run.
 */
public final class GeofenceUtils {
    private GeofenceUtils() {
    }

    /**
     * Sorts a region that matched: the device is inside it (an exit-triggered region notifies once
     * left; the others stay blocked after notifying until left), a region with a dwell time goes
     * to pending, any other region is to be notified now.
     */
    public static void classify(GeofenceEvent region, Collection<GeofenceEvent> notify, Collection<GeofenceEvent> inside,
                                Collection<GeofenceEvent> pending) {
        inside.add(region);
        if (region.triggerOnExit) {
            return;
        } else if (region.dwellingMinutes > 0) {
            pending.add(region);
        } else {
            notify.add(region);
        }
    }

    /** One region per notification id, the first one seen. */
    public static Collection<GeofenceEvent> filterUnique(Collection<GeofenceEvent> regions) {
        Map<String, GeofenceEvent> unique = new LinkedHashMap<>();
        for (GeofenceEvent region : regions) {
            if (!unique.containsKey(region.getId())) {
                unique.put(region.getId(), region);
            }
        }
        return unique.values();
    }

    /** Highest priority first; equal priorities keep their order. */
    public static List<GeofenceEvent> toSortedList(Collection<GeofenceEvent> regions) {
        List<GeofenceEvent> sorted = new ArrayList<>(regions);
        Collections.sort(sorted, new Comparator<GeofenceEvent>() {
            @Override
            public int compare(GeofenceEvent a, GeofenceEvent b) {
                return Integer.compare(b.priority, a.priority);
            }
        });
        return sorted;
    }

    /** The regions to offer: unique per notification, highest priority first. */
    public static List<GeofenceEvent> filterOffers(Collection<GeofenceEvent> regions) {
        return toSortedList(filterUnique(regions));
    }
}
