package com.calravik.retail.android.internal.broadcast;

import android.content.Context;

import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.ServiceProvider;

/**
 * Holds the reference to the service registry to share it between all
 * parts.
 */
public class ServiceRegistryHolder {
    public static Logger registry;
    public static final Object lock = new Object();

    /**
     * Gets the service registry for this application.
     *
     * @param ctx Context to use.
     * @return The registry.
     */
    public static Logger getServiceRegistry(Context ctx) {
        // Only creation is locked: concurrent first callers share one instance, built from the
        // application context rather than the caller's context.
        synchronized (lock) {
            if (registry == null) {
                registry = new ServiceProvider(ctx.getApplicationContext(), false);
            }
        }
        return registry;
    }
}
