package com.calravik.retail.android.internal.storage;

import android.content.Context;

import com.calravik.retail.android.internal.contract.SettingsStorage;

/**
 * The settings store as the registry builds it; all behaviour is in PreferenceSettings.
 */
public final class PreferenceStore extends PreferenceSettings {
    public PreferenceStore(DatabaseConnection dbHelper, SettingsStorage storage, Context context, String name) {
        super(dbHelper, storage, context, name);
    }
}
