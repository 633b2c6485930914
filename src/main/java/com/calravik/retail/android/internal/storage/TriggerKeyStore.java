package com.calravik.retail.android.internal.storage;

import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.platform.Clock;

import java.util.Set;

/**
 * The keys of the regions the state store knows, for listing the nearest notifications.
 */
public abstract class TriggerKeyStore extends RegionIdStore {
    TriggerKeyStore(Clock clock, DatabaseConnection database) {
        super(clock, database);
    }

    public Set<String> getKeys(RegionType type) {
        Set<String> keys = getRegionIds(type);
        keys.addAll(ids("inside", type));
        return keys;
    }
}
