package com.calravik.retail.android.internal.contract;

import com.calravik.retail.android.internal.data.Settings;

/**
 * The SDK's shared preferences file, as the registry holds it.
 */
public interface SettingsStorage extends Settings {
}
