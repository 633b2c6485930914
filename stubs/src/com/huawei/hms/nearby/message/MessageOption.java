package com.huawei.hms.nearby.message;

/**
 * Stand-in for HMS Nearby's {@code MessageOption}: the engine's options; none are set by callers.
 */
public class MessageOption {
    private MessageOption() {
    }

    public static final class Builder {
        public MessageOption build() {
            return new MessageOption();
        }
    }
}
