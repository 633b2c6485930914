package com.calravik.retail.android.internal.contract;

import com.calravik.retail.android.internal.api.DeviceSettings;

/**
 * The device's network state as the registry holds it.
 */
public interface NetworkState extends DeviceSettings {
}
