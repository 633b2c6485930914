package com.calravik.retail.android.internal.stores;

/**
 * The contextual page store (PageDatabase) as the page service holds it.
 */
public interface StorageProvider {
}
