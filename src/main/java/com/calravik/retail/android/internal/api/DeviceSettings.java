package com.calravik.retail.android.internal.api;

/**
 * The device's network state as the data updater holds it (NetworkMonitorHolder).
 */
public interface DeviceSettings {
}
