package com.huawei.hms.nearby.message;

import java.util.UUID;

/**
 * Stand-in for HMS Nearby's {@code BeaconId}: an iBeacon's UUID, major and minor, read from a
 * message. Major and minor are unsigned 16-bit values held in shorts.
 */
public class BeaconId {
    private final Message message;

    private BeaconId(Message message) {
        this.message = message;
    }

    public static BeaconId parse(Message message) {
        return new BeaconId(message);
    }

    public UUID getIBeaconUuid() {
        return message.uuid;
    }

    public short getMajor() {
        return message.major;
    }

    public short getMinor() {
        return message.minor;
    }
}
