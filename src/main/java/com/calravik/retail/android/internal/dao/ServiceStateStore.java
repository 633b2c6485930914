package com.calravik.retail.android.internal.dao;

import com.calravik.retail.android.internal.contract.SettingsStorage;
import com.calravik.retail.android.internal.util.Option;

/**
 * The shared preferences that hold whether the service is enabled.
 */
public interface ServiceStateStore extends SettingsStorage {
    Option<Boolean> isServiceEnabled();
}
