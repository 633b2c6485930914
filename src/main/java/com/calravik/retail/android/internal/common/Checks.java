package com.calravik.retail.android.internal.common;

/**
 * Argument checks used by the data updater.
 */
public final class Checks {
    private Checks() {
    }

    public static void checkNotNull(Object value) {
        Preconditions.checkNotNull(value);
    }
}
