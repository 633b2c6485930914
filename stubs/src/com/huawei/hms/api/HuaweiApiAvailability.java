package com.huawei.hms.api;

import android.content.Context;

/**
 * Stand-in for HMS's {@code HuaweiApiAvailability}. There is no HMS Core on this machine, so the
 * answer comes from a setting: the static field {@link #available}, which starts from the system
 * property {@code hms.available} and defaults to not available. A run or test sets either one to
 * make the SDK pick its HMS backend.
 */
public class HuaweiApiAvailability {
    /** Result code for "HMS Core is installed and usable". */
    private static final int SUCCESS = 0;
    /** Result code for "HMS Core is missing". */
    private static final int SERVICE_MISSING = 1;

    public static volatile boolean available = Boolean.getBoolean("hms.available");

    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return available ? SUCCESS : SERVICE_MISSING;
    }
}
