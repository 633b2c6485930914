package com.calravik.retail.android.internal.database;

import com.calravik.retail.android.internal.util.Option;

/**
 * Reads one setting, with "true"/"false" strings read as booleans.
 */
public interface DatabaseSettingsStore {
    Option<Object> getSetting(String key);
}
