/*
 * Copies a collection into a new HashSet, dropping duplicates; later changes to either side leave
 * the other alone.
 */
package com.calravik.retail.android.internal.support;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Collection helpers.
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static <T> Set<T> toSet(Collection<T> items) {
        return new HashSet<>(items);
    }
}
