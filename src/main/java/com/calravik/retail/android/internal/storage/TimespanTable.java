package com.calravik.retail.android.internal.storage;

/**
 * The timespan table: the periods in which a campaign may trigger, in seconds (the columns are
 * integer(12)). A campaign without rows has no such limit.
 */
public final class TimespanTable {
    public static final int TABLE_VERSION = 24;

    private TimespanTable() {
    }
}
