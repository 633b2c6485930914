package com.calravik.retail.android;

import com.calravik.retail.android.internal.broadcast.ComponentRegistry;

/**
 * The SDK's entry for work that needs its components: such work runs on the SDK's worker thread
 * once the components exist.
 */
public final class Plot {
    private Plot() {
    }

    public static void executeWhenReady(final Runnable runnable) {
        ComponentRegistry registry = ComponentRegistry.instance;
        if (registry != null && ComponentRegistry.apiInstance != null && registry.dispatcher != null) {
            registry.dispatcher.enqueue(runnable::run);
        } else {
            runnable.run();
        }
    }
}
