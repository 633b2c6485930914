package com.calravik.retail.android.internal.api;

import com.calravik.retail.android.internal.model.LocationUpdate;
import com.calravik.retail.android.internal.util.Option;

/**
 * The settings the data updater reads to decide whether an update is due.
 */
public interface Settings {
    Option<Long> getLong(String key);

    Option<Integer> getInt(String key);

    Option<Boolean> getBoolean(String key);

    void putLong(String key, long value);

    Option<LocationUpdate> getLastLocationUpdate();

    void setForceUpdate(boolean forceUpdate);
}
