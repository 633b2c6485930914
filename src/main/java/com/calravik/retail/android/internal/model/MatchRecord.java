package com.calravik.retail.android.internal.model;

/**
 * A beacon match being tracked across scans: its key and the detail the store records for it.
 */
public final class MatchRecord {
    public final String key;
    public final Details details;

    public MatchRecord(String key, Details details) {
        this.key = key;
        this.details = details;
    }

    /** The recorded detail, e.g. the beacon's distance. */
    public static final class Details {
        public final String value;

        public Details(String value) {
            this.value = value;
        }
    }
}
