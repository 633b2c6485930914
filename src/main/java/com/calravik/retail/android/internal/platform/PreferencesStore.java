/*
 * Reads whether the service is enabled from the SharedPreferences file named by namespace, opened
 * in multi-process mode. The answer has three states: None when the key was never written,
 * otherwise Some of the stored boolean.
 */
package com.calravik.retail.android.internal.platform;

import android.content.Context;
import android.content.SharedPreferences;

import com.calravik.retail.android.internal.dao.ServiceStateStore;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

public final class PreferencesStore implements ServiceStateStore {

    public final Context context;
    private final String namespace;

    public PreferencesStore(Context context, String namespace) {
        this.context = context;
        this.namespace = namespace;
    }

    /**
     * The preferences are fetched on each call rather than cached.
     */
    public final SharedPreferences getPreferences() {
        return this.context.getSharedPreferences(namespace, Context.MODE_MULTI_PROCESS);
    }

    public Option<Boolean> isServiceEnabled() {
        SharedPreferences storage = getPreferences();
        String key = "PLOT_SERVICE_ENABLED";

        // The contains check separates a key that was never set from a stored false, so the false
        // default given to getBoolean never takes effect.
        if (!storage.contains(key)) {
            return None.getInstance();
        } else {
            return new Some(storage.getBoolean(key, false));
        }
    }
}
