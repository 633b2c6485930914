package com.calravik.retail.android;

import android.content.Context;

import com.calravik.retail.android.internal.broadcast.ComponentRegistry;

/**
 * Support for the app's addons: before an addon is told anything, the SDK's registry exists.
 */
public final class PlotAddon {
    private PlotAddon() {
    }

    public static void prepare(Context context) {
        ComponentRegistry.initialize(context);
    }
}
