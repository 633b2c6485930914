package com.huawei.hms.nearby.message;

/**
 * Stand-in for HMS Nearby's {@code Policy}: how a scan runs; only the default is used.
 */
public class Policy {
    public static final Policy DEFAULT = new Policy();

    private Policy() {
    }
}
