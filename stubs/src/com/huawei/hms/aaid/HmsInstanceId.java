package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.api.HuaweiApiAvailability;

import java.util.UUID;

/**
 * Stand-in for HMS's {@code HmsInstanceId}. Push tokens come from HMS Core, which is not on this
 * machine: while {@link HuaweiApiAvailability#available} is off, getting a token fails; when it is
 * on, the process holds one made-up token until it is deleted.
 */
public class HmsInstanceId {
    private static HmsInstanceId instance;

    private String token;

    private HmsInstanceId() {
    }

    public static synchronized HmsInstanceId getInstance(Context context) {
        if (instance == null) {
            instance = new HmsInstanceId();
        }
        return instance;
    }

    public synchronized String getToken(String appId, String scope) throws Exception {
        if (!HuaweiApiAvailability.available) {
            throw new IllegalStateException("HMS Core is not available");
        }
        if (appId == null) {
            throw new IllegalArgumentException("No app id");
        }
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    public synchronized void deleteToken(String appId, String scope) throws Exception {
        token = null;
    }
}
