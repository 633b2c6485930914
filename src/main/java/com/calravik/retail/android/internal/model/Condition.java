package com.calravik.retail.android.internal.model;

import java.util.Objects;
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

    /**
     * The same beacon whatever distance it was seen at: a batch drops a beacon lost and found again
     * (BeaconCallbackOperation), and a match run reuses the last query for the same beacons.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Condition)) {
            return false;
        }
        Condition that = (Condition) other;
        return uuid.equals(that.uuid) && major == that.major && minor == that.minor;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, major, minor);
    }

    @Override
    public String toString() {
        return uuid + "/" + major + "/" + minor + " (" + distance + " m)";
    }
}
