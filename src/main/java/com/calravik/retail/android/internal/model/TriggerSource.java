package com.calravik.retail.android.internal.model;

/**
 * What started a piece of SDK work. The value is sent to the server with each data update; the
 * name appears in logs.
 */
public enum TriggerSource {
    TRIGGER_FOREGROUND("foreground"),
    TRIGGER_JOB("job"),
    TRIGGER_SLC("slc"),
    TRIGGER_TRANSITION("transition"),
    TRIGGER_GEOFENCE("geofence"),
    TRIGGER_EXTERNAL_REGION("external_region"),
    TRIGGER_BEACON("beacon"),
    TRIGGER_PUSH("push"),
    TRIGGER_ACTION("action");

    public final String name;
    public final String value;

    TriggerSource(String value) {
        this.name = name();
        this.value = value;
    }
}
