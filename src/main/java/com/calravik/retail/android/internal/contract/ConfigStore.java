package com.calravik.retail.android.internal.contract;

/**
 * The cooldown store (ConfigStoreDao) as the registry and the location tracker hold it.
 */
public interface ConfigStore {
}
