package com.calravik.retail.android.internal.dao;

import com.calravik.retail.android.internal.contract.NetworkState;

/**
 * The network state holder's own contract (NetworkMonitorHolder).
 */
public interface DeviceSettingsHolder extends NetworkState {
}
