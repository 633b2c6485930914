/*
 * Answers whether the device is charging by reading the sticky battery broadcast again on each
 * call.
 */
package com.calravik.retail.android.internal.platform;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads the battery state from the last BATTERY_CHANGED broadcast (nothing stays registered).
 */
public final class BatteryInfo {
    public final Context context;

    public BatteryInfo(Context context) {
        this.context = context;
    }

    public boolean isCharging() {
        // A null receiver only returns the last sticky intent, so nothing needs unregistering;
        // null means none is available.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return false;
        }
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery also counts as charging; a missing status reads as -1 and gives false.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }
}
