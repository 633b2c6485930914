package com.calravik.retail.android.internal.storage;

/**
 * The campaign table (its definition is in the registry). Campaign start and end timestamps are
 * kept in milliseconds, as the match queries compare them with the clock's milliseconds.
 */
public final class CampaignTable {
    public static final int TABLE_VERSION = 24;

    private CampaignTable() {
    }
}
