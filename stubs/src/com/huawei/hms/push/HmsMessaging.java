package com.huawei.hms.push;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for HMS Push's {@code HmsMessaging}. There is no push server here: it only keeps the
 * process's topic subscriptions (which {@link #topics} reads, as the push server knows them) and the
 * auto-init flag. Subscribing fails while {@link HuaweiApiAvailability#available} is off, as it
 * would without HMS Core.
 */
public class HmsMessaging {
    private static HmsMessaging instance;

    private final Context app;
    private final Set<String> topics = new HashSet<>();
    private boolean autoInitEnabled;

    private HmsMessaging(Context app) {
        this.app = app;
    }

    public static synchronized HmsMessaging getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Another process (each Robolectric test is one) starts without the old one's subscriptions.
        if (instance == null || instance.app != app) {
            instance = new HmsMessaging(app);
        }
        return instance;
    }

    public synchronized Set<String> topics() {
        return new HashSet<>(topics);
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
