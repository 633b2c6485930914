package com.calravik.retail.android;

import android.content.Context;

import com.calravik.retail.android.internal.broadcast.BasicPlotInterfaceFactory;
import com.calravik.retail.android.internal.broadcast.ComponentRegistry;
import com.calravik.retail.android.internal.broadcast.IntegrationChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's public entry. The app calls {@link #init(Context)} once at its start; work that needs
 * the SDK's components runs through {@link #executeWhenReady(Runnable)}.
 */
public final class Plot {
    private static final List<Runnable> PENDING = new ArrayList<>();

    private Plot() {
    }

    /**
     * Starts the SDK: builds its components, checks the app's manifest, and applies the settings
     * from the asset plotconfig.json (enabling the SDK on its first run when they say so). Later
     * calls return the same instance.
     */
    public static PlotInterface init(Context context) {
        ComponentRegistry.getPlotInstance(context);
        List<Runnable> held;
        synchronized (PENDING) {
            held = new ArrayList<>(PENDING);
            PENDING.clear();
        }
        for (Runnable runnable : held) {
            executeWhenReady(runnable);
        }
        new IntegrationChecker(context, true).verify();
        if (ComponentRegistry.interfaceFactory == null) {
            ComponentRegistry.interfaceFactory = new BasicPlotInterfaceFactory();
        }
        return ComponentRegistry.interfaceFactory.createPlotInterface(ComponentRegistry.instance.plotConfiguration);
    }

    public static void executeWhenReady(final Runnable runnable) {
        ComponentRegistry registry = ComponentRegistry.instance;
        if (registry != null && ComponentRegistry.apiInstance != null && registry.dispatcher != null) {
            registry.dispatcher.enqueue(runnable::run);
        } else {
            // Held until init has built the components.
            synchronized (PENDING) {
                PENDING.add(runnable);
            }
        }
    }
}
