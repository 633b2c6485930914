package com.calravik.retail.android.internal.request;

import java.util.Map;

/**
 * An event as it is sent: its age in seconds at send time stands for its time.
 */
public final class EventRecord {
    public final String id;
    public final String type;
    public final int ageSeconds;
    public final Map<String, String> extra;

    public EventRecord(String id, String type, int ageSeconds, Map<String, String> extra) {
        this.id = id;
        this.type = type;
        this.ageSeconds = ageSeconds;
        this.extra = extra;
    }
}
