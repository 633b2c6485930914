package com.huawei.hms.nearby.message;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for HMS Nearby's {@code MessagePicker}: the iBeacon UUIDs to look for. Major and minor
 * (null for any) are not kept, since nothing scans here.
 */
public class MessagePicker {
    final List<UUID> uuids;

    private MessagePicker(List<UUID> uuids) {
        this.uuids = uuids;
    }

    public static final class Builder {
        private final List<UUID> uuids = new ArrayList<>();

        public Builder includeIBeaconIds(UUID uuid, Short major, Short minor) {
            uuids.add(uuid);
            return this;
        }

        public MessagePicker build() {
            return new MessagePicker(new ArrayList<>(uuids));
        }
    }
}
