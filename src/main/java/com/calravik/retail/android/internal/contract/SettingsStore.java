package com.calravik.retail.android.internal.contract;

import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.database.DatabaseSettingsStore;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.util.Option;

import java.util.Map;

/**
 * The SDK's settings store (the PLOT_* keys). Values may be stored as strings: "true"/"false" read
 * as booleans and numeric strings as numbers. The find and get spellings read the same values.
 */
public interface SettingsStore extends Settings, DatabaseSettingsStore {
    Option<String> getString(String key);

    Option<Object> get(String key);

    Option<Boolean> findBoolean(String key);

    Option<Integer> findInt(String key);

    Option<String> findString(String key);

    void putString(String key, String value);

    void putInt(String key, int value);

    void putDouble(String key, double value);

    void remove(String key);

    void setServiceEnabled(boolean enabled);

    Map<String, String> getProperties();

    void putProperty(String key, String value, boolean remove);

    void setSettingsChanged(boolean changed);

    Option<LocationFix> getTestLocation();
}
