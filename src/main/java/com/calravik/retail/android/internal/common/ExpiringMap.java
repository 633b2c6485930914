package com.calravik.retail.android.internal.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map whose entries expire ttl milliseconds after the timestamp stored with them. Callers
 * guard it with their own lock.
 */
public final class ExpiringMap<K, V> {
    public final long ttlMillis;
    public final Map<K, Long> timestamps = new HashMap<>();
    public final Map<K, V> entries = new HashMap<>();

    public ExpiringMap(long ttlMillis) {
        this.ttlMillis = ttlMillis;
    }

    private boolean expired(K key) {
        Long stamp = timestamps.get(key);
        return stamp == null || System.currentTimeMillis() - stamp > ttlMillis;
    }

    /** The entry, or null when there is none or it has expired (it is then dropped). */
    public V get(K key) {
        if (entries.containsKey(key) && expired(key)) {
            entries.remove(key);
            timestamps.remove(key);
        }
        return entries.get(key);
    }

    /** The entries that have not expired. */
    public List<V> values() {
        List<V> live = new ArrayList<>();
        for (K key : new ArrayList<>(entries.keySet())) {
            V value = get(key);
            if (value != null) {
                live.add(value);
            }
        }
        return live;
    }
}
