/*
 * Pairs a Context with the shared NetworkStateMonitor instance, so every holder reads the same
 * network flags.
 */
package com.calravik.retail.android.internal.platform;

import android.content.Context;

import com.calravik.retail.android.internal.dao.DeviceSettingsHolder;

public final class NetworkMonitorHolder implements DeviceSettingsHolder {

    public final NetworkStateMonitor networkMonitor;

    public final Context context;

    public NetworkMonitorHolder(Context context) {
        this.context = context;
        this.networkMonitor = NetworkStateMonitor.getInstance();
    }

}
