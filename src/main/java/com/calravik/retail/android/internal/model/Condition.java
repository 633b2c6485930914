package com.calravik.retail.android.internal.model;

import java.util.UUID;

/**
 * One beacon seen in a scan: its iBeacon ids and estimated distance in metres.
 */
public final class Condition {
    public final UUID uuid;
    public final int major;
    public final int minor;
    public final double distance;

    public Condition(UUID uuid, int major, int minor, double distance) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.distance = distance;
    }

    @Override
    public String toString() {
        return uuid + "/" + major + "/" + minor + " (" + distance + " m)";
    }
}
