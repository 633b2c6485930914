package com.calravik.retail.android.internal.storage;

/**
 * The timespan table: the periods in which a campaign may trigger.
 */
public final class TimespanTable {
    public static final int TABLE_VERSION = 24;

    private TimespanTable() {
    }
}
