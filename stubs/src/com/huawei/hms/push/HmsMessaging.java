package com.huawei.hms.push;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for HMS Push's {@code HmsMessaging}. There is no push server here: it only keeps the
 * process's topic subscriptions and the auto-init flag. Subscribing fails while
 * {@link HuaweiApiAvailability#available} is off, as it would without HMS Core.
 */
public class HmsMessaging {
    private static HmsMessaging instance;

    private final Set<String> topics = new HashSet<>();
    private boolean autoInitEnabled;

    private HmsMessaging() {
    }

    public static synchronized HmsMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new HmsMessaging();
        }
        return instance;
    }

    public synchronized boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }

    public synchronized void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public synchronized Task<Void> subscribe(String topic) {
        if (!HuaweiApiAvailability.available) {
            return Tasks.fromException(new IllegalStateException("HMS Core is not available"));
        }
        topics.add(topic);
        return Tasks.fromResult(null);
    }

    public synchronized Task<Void> unsubscribe(String topic) {
        if (!HuaweiApiAvailability.available) {
            return Tasks.fromException(new IllegalStateException("HMS Core is not available"));
        }
        topics.remove(topic);
        return Tasks.fromResult(null);
    }
}
