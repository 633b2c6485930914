/*
 * Creates the PlotEngine the first time it is requested and keeps it in
 * ComponentRegistry.instance.plotInterface. Later calls return that stored instance and ignore
 * their configuration. On the first call it schedules the addon init with a cloned configuration.
 * It then packs the configuration values into a Bundle under "keys" on the engine's configuration
 * intent and passes the intent to BroadcastDispatcher.handleBroadcast.
 */
package com.calravik.retail.android.internal.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calravik.retail.android.Plot;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.PlotEngine;
import com.calravik.retail.android.PlotInterface;
import com.calravik.retail.android.StickyNotificationValue;
import com.calravik.retail.android.internal.platform.PreferencesStore;
import com.calravik.retail.android.internal.util.Some;
import com.calravik.retail.android.internal.common.SdkLog;

/**
 * Creates the PlotInterface once and hands the configuration to the
 * broadcast handler.
 */
public class BasicPlotInterfaceFactory extends PlotInterfaceFactory {

    @Override
    public PlotInterface createPlotInterface(final PlotConfiguration configuration) {
        final ComponentRegistry registry = ComponentRegistry.instance;

        // Only the first call builds the engine and sends the configuration. Every later call
        // skips straight to the return.
        if (registry.plotInterface == null) {
            final PlotEngine engine = new PlotEngine(
                    registry.getPreferences(),
                    registry.getEventSource(),
                    registry.getLocationService(),
                    registry.getTriggerManager(),
                    configuration.isDebug(),
                    registry.dispatcher);
            registry.plotInterface = engine;

            final Context context = engine.context;

            // Addon init is scheduled only when the clone is non-null. The configuration broadcast
            // below is sent either way.
            final PlotConfiguration configurationCopy = configuration.clone();
            if (configurationCopy != null) {
                Plot.executeWhenReady(new AddonInitRunnable(context,
                        configurationCopy));
            }

            final Intent intent = engine.createConfigurationIntent();
            final Bundle keys = new Bundle();

            // The token key is omitted when there is no token, instead of being stored as null.
            if (configuration.getPublicToken() != null) {
                keys.putString("public_token", configuration.getPublicToken());
            }

            keys.putBoolean("enable_on_first_run", configuration.getEnableOnFirstRun());

            keys.putBoolean("add_main_activity_to_back_stack",
                configuration.isAddMainActivityToBackStack());

            keys.putBoolean("enable_combined_monitoring", configuration.isEnableCombinedMonitoring());

            // These two strings are stored even when null, unlike the token and the beacon layout.
            keys.putString("show_sticky_notification", configuration.getShowOnGoingNotification());

            keys.putString("sticky_notification_text", configuration.getOnGoingNotificationText());

            keys.putBoolean("private_mode", configuration.isPrivateMode());

            keys.putBoolean("enable_alt_beacon_monitoring", configuration.isAltBeaconMonitoringEnabled());

            if (configuration.getAltBeaconMonitoringLayout() != null) {
                keys.putString("layout_beacon_monitoring",
                        configuration.getAltBeaconMonitoringLayout());
            }

            // The first-run flag is set on the engine only while the stored service-enabled option
            // is still empty, so a stored choice is not overridden.
            if (((PreferencesStore) engine.preferences).isServiceEnabled().isEmpty()) {
                engine.enableOnFirstRun = new Some<>(configuration.getEnableOnFirstRun());
            }

            // Any value other than NEVER triggers the warning, including null, because
            // equals(null) is false.
            if (!StickyNotificationValue.NEVER.getValue()
                    .equals(configuration.getShowOnGoingNotification())) {
                SdkLog.warn(context, "BasicPlotInterface", "Ongoing notification is deprecated and will be removed in future versions");
            }

            intent.putExtra("keys", keys);
            BroadcastDispatcher.handleBroadcast("BasicPlotInterface", context, intent);
        }

        return registry.plotInterface;
    }
}
