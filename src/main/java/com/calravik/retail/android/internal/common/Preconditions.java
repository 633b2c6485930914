package com.calravik.retail.android.internal.common;

/**
 * Argument checks that fail fast on a missing dependency.
 */
public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    public static <T> T notNull(T value) {
        return checkNotNull(value);
    }
}
