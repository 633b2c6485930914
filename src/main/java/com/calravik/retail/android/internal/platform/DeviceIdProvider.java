/*
 * Provides a device identifier that stays the same across calls. A random UUID is generated on
 * first use and saved under the PLOT_DEVICE_ID key, then read back on every later call.
 */
package com.calravik.retail.android.internal.platform;

import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.calravik.retail.android.internal.util.Option;

import java.util.UUID;

public final class DeviceIdProvider{

    public final Token holder;
    public final SettingsStore storage;

    public DeviceIdProvider(Token holder, SettingsStore storage){
        this.holder = holder;
        this.storage = storage;
    }

    /**
     * storage must be a PreferenceStore, because both the read and the write cast to it.
     */
    public String getOrCreateDeviceId(){
        Option<String> deviceId = ((PreferenceStore) storage).getString("PLOT_DEVICE_ID");
        if (deviceId.isEmpty()) {
            String newDeviceId = UUID.randomUUID().toString();
            ((PreferenceStore) storage).putString("PLOT_DEVICE_ID", newDeviceId);
            return newDeviceId;
        } else {
            return deviceId.get();
        }
    }
}
