package com.calravik.retail.android.internal.contract;

import com.calravik.retail.android.internal.core.DeviceInfoBase;

/**
 * The app and device facts (AppInfoProvider) as the registry holds them.
 */
public interface PreferencesHolder extends DeviceInfoBase {
}
