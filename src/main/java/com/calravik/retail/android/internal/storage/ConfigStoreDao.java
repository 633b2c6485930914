package com.calravik.retail.android.internal.storage;

import com.calravik.retail.android.internal.contract.ConfigStore;

/**
 * The cooldown store as the registry builds it.
 */
public class ConfigStoreDao extends CooldownDao implements ConfigStore {
    public ConfigStoreDao(DatabaseConnection dbHelper) {
        super(dbHelper);
    }
}
