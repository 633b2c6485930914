package com.calravik.retail.android.internal.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Items seen in scans, with when each was first and last seen; an item not seen for ttl
 * milliseconds drops out. Callers guard it with their own lock.
 */
public final class ExpiringSet<T> {
    public final long ttlMillis;
    public final Set<T> items = new LinkedHashSet<>();
    public final Map<T, Long> firstSeen = new HashMap<>();
    public final Map<T, Long> lastSeen = new HashMap<>();

    public ExpiringSet(long ttlMillis) {
        this.ttlMillis = ttlMillis;
    }

    public void addAll(Collection<T> seen) {
        long now = System.currentTimeMillis();
        purge(now);
        for (T item : seen) {
            items.add(item);
            lastSeen.put(item, now);
            if (!firstSeen.containsKey(item)) {
                firstSeen.put(item, now);
            }
        }
    }

    /** The items seen for at least the given time and seen again within it. */
    public Collection<T> getConsistent(int millis) {
        long now = System.currentTimeMillis();
        purge(now);
        List<T> consistent = new ArrayList<>();
        for (T item : items) {
            if (now - firstSeen.get(item) >= millis && now - lastSeen.get(item) <= millis) {
                consistent.add(item);
            }
        }
        return consistent;
    }

    private void purge(long now) {
        for (Iterator<T> it = items.iterator(); it.hasNext(); ) {
            T item = it.next();
            if (now - lastSeen.get(item) > ttlMillis) {
                it.remove();
                lastSeen.remove(item);
                firstSeen.remove(item);
            }
        }
    }
}
