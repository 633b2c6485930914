package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.contract.SettingsStorage;
import com.calravik.retail.android.internal.geofencematch.BeaconMatchService;
import com.calravik.retail.android.internal.intents.Dispatcher;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.platform.DeviceIdProvider;
import com.calravik.retail.android.internal.platform.PreferencesStore;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

/**
 * The SDK instance the app gets: it sends the app's settings to the SDK as an internal intent.
 */
public final class PlotEngine implements PlotInterface {
    public final SettingsStorage preferences;
    public final LocationRequester locationRequester;
    public final DeviceIdProvider deviceIdProvider;
    public final BeaconMatchService triggerManager;
    public final boolean debug;
    public final Dispatcher dispatcher;
    public final Context context;
    /** The first-run switch from the configuration, when no stored value overrides it. */
    public Option<Boolean> enableOnFirstRun = None.getInstance();

    public PlotEngine(SettingsStorage preferences, LocationRequester locationRequester, DeviceIdProvider deviceIdProvider,
                      BeaconMatchService triggerManager, boolean debug, Dispatcher dispatcher) {
        this.preferences = preferences;
        this.locationRequester = locationRequester;
        this.deviceIdProvider = deviceIdProvider;
        this.triggerManager = triggerManager;
        this.debug = debug;
        this.dispatcher = dispatcher;
        this.context = ((PreferencesStore) preferences).context;
    }

    /** The internal intent that carries settings (extra "keys") to the settings handler. */
    public Intent createConfigurationIntent() {
        return new Intent("com.calravik.settings", null, context, PlotBroadcastHandler.class);
    }
}
