package com.huawei.hms.nearby.message;

/**
 * Stand-in for HMS Nearby's {@code MessageHandler}: told of beacons found and lost.
 */
public abstract class MessageHandler {
    public void onFound(Message message) {
    }

    public void onLost(Message message) {
    }
}
