package com.huawei.hms.nearby.message;

import java.util.UUID;

/**
 * Stand-in for HMS Nearby's {@code Message}; here it only ever carries one iBeacon's ids.
 */
public class Message {
    final UUID uuid;
    final short major;
    final short minor;

    Message(UUID uuid, short major, short minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }
}
