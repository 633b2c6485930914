package com.calravik.retail.android.internal.support;

import android.content.Context;
import android.os.PowerManager;

import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.core.IntentCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the device awake while the SDK works. Each callback holds one partial wake lock from its
 * first begin() until every begun tag has ended; the lock also has a timeout so that a missed
 * end() can't keep the device awake.
 */
public final class ServiceProvider implements Logger {
    /** A wake lock never outlives this, in case an end() is missed. */
    public static final long MAX_HOLD_MILLIS = 60_000;

    public final Context context;
    public final boolean logTimings;
    public final PowerManager powerManager;
    /** Numbers the wake locks; read and incremented under this object's lock. */
    public int lockCounter;

    public ServiceProvider(Context context, boolean logTimings) {
        this.context = context;
        this.logTimings = logTimings;
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public IntentCallback createCallback(String name) {
        int index;
        synchronized (this) {
            index = lockCounter++;
        }
        return new Timer(name, index);
    }

    /**
     * A wake lock that releases itself after the given number of seconds.
     */
    public class TrackedWakeLock {
        public final PowerManager.WakeLock wakeLock;
        public final String tag;
        public final int index;

        public TrackedWakeLock(PowerManager.WakeLock wakeLock, String tag, int timeoutSeconds, int index) {
            this.wakeLock = wakeLock;
            this.tag = tag;
            this.index = index;
            if (wakeLock != null) {
                wakeLock.acquire(timeoutSeconds * 1000L);
            }
        }
    }

    /**
     * The callback for one piece of work: counts the open tags and holds the wake lock while any
     * is open.
     */
    public final class Timer implements IntentCallback {
        public final String name;
        public final int index;
        private final Map<String, Long> started = new HashMap<>();
        private int open;
        private PowerManager.WakeLock wakeLock;

        Timer(String name, int index) {
            this.name = name;
            this.index = index;
            begin(name);
        }

        @Override
        public synchronized void begin(String tag) {
            started.put(tag, System.currentTimeMillis());
            if (open++ == 0 && powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Plot-" + index);
                wakeLock.acquire(MAX_HOLD_MILLIS);
            }
        }

        @Override
        public synchronized void end(String tag) {
            Long start = started.remove(tag);
            if (logTimings && start != null) {
                SdkLog.log(context, "Timing", "%s/%s took %d ms", name, tag, System.currentTimeMillis() - start);
            }
            if (open > 0 && --open == 0 && wakeLock != null) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                wakeLock = null;
            }
        }

        @Override
        public void log(String message) {
            SdkLog.log(context, name, message);
        }

        @Override
        public int lockIndex() {
            return index;
        }
    }
}
