/*
 * Handles the SDK's settings and control intents. These apply a settings bundle, enable or disable
 * the service, share the plain or detailed log, store a test location, or force a foreground
 * update. Persistent state lives in the SettingsStore, and the event listener in pluginController
 * carries out the enable, stop, request, start and clear-data work. Each branch that calls the
 * listener first gets a trigger context from lifecycleManager, passes it along and releases it
 * afterwards. pluginController is not set by the constructor, so it must be assigned before any
 * intent that reaches it is handled.
 */
package com.calravik.retail.android.internal.background;

import android.app.Notification;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.calravik.retail.android.EmulatorTestingService;
import com.calravik.retail.android.internal.common.ActionNames;
import com.calravik.retail.android.internal.common.Callback;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.common.Preconditions;
import com.calravik.retail.android.internal.geofencematch.CompletionCallback;
import com.calravik.retail.android.internal.listener.EventListener;
import com.calravik.retail.android.internal.contract.LogExporterHolder;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.IntentHandler;
import com.calravik.retail.android.internal.logging.LogExporter;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.platform.DeviceIdProvider;
import com.calravik.retail.android.internal.platform.NotificationFactoryHolder;
import com.calravik.retail.android.internal.platform.StickyNotificationBuilder;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SettingsHandler implements IntentHandler {
    /**
     * Public and not null-checked. Any stop_service, start_service, foreground_update, debug
     * test_location or settings path that calls the listener dereferences it directly.
     */
    public EventListener pluginController;

    /**
     * Used only as the getInt fallback when the "max_geofences_monitored" key is present but its
     * value is not an int.
     */
    public final int maxGeofences;
    /**
     * When false, a detailed log request gets an empty result at once and the user sees the "No
     * log file" toast.
     */
    public final boolean detailedLogAvailable;
    public final Context context;
    public final Clock clock;
    public final EventManager eventTracker;
    public final TaskHook updateScheduler;
    public final Logger logger;
    public final SettingsStore settings;
    public final LogExporterHolder logExporter;
    public final NotificationFactoryHolder notificationBuilder;
    /**
     * Cast to BackgroundController in the emulator_testing branch, which needs its context,
     * repository, scheduler and running flag.
     */
    public final MatchRunCallbacks emulatorTestManager;

    /**
     * Every collaborator is checked for null before any field is assigned. The DeviceIdProvider is
     * checked but not kept.
     */
    public SettingsHandler(
        Context context,
        Clock clock,
        EventManager eventTracker,
        TaskHook updateScheduler,
        Logger logger,
        SettingsStore settings,
        LogExporterHolder logExporter,
        NotificationFactoryHolder notificationBuilder,
        MatchRunCallbacks emulatorTestManager,
        IntentContext lifecycleManager,
        DeviceIdProvider ignored,
        int maxGeofences,
        boolean detailedLogAvailable) {

        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(clock);
        Preconditions.checkNotNull(eventTracker);
        Preconditions.checkNotNull(updateScheduler);
        Preconditions.checkNotNull(logger);
        Preconditions.checkNotNull(settings);
        Preconditions.checkNotNull(logExporter);
        Preconditions.checkNotNull(notificationBuilder);
        Preconditions.checkNotNull(emulatorTestManager);
        Preconditions.checkNotNull(lifecycleManager);
        Preconditions.checkNotNull(ignored);

        this.context = context;
        this.clock = clock;
        this.eventTracker = eventTracker;
        this.updateScheduler = updateScheduler;
        this.logger = logger;
        this.settings = settings;
        this.logExporter = logExporter;
        this.maxGeofences = maxGeofences;
        this.notificationBuilder = notificationBuilder;
        this.emulatorTestManager = emulatorTestManager;
        this.detailedLogAvailable = detailedLogAvailable;

        this.lifecycleManager = lifecycleManager;
    }

    /**
     * Set once by the constructor. It pairs every createContext with a releaseContext in this
     * class.
     */
    public IntentContext lifecycleManager;

    @Override
    public Collection<String> getActions() {
        // The exact action strings handleIntent compares against. An intent with any other action,
        // or with no action, falls through every branch and does nothing.
        return Arrays.asList(
            "com.calravik.settings",
            "com.calravik.sendlog",
            "com.calravik.sendlog_detailed",
            "com.calravik.internal.stop_service",
            "com.calravik.internal.start_service",
            "com.calravik.test_location",
            "com.calravik.internal.foreground_update"
        );
    }

    @Override
    public void handleIntent(final Intent intent, final IntentCallback callback) {
        if ("com.calravik.settings".equals(intent.getAction())) {
            // A missing "keys" extra yields a null bundle. applySettings then throws on its first
            // use, and the catch below logs that instead of letting it escape.
            Bundle params = intent.getBundleExtra("keys");
            try {
                applySettings(params, callback);
            } catch (Exception e) {
                SdkLog.error(context, "SettingsService", "Failed to apply settings", e);
            }
        } else if ("com.calravik.internal.start_service".equals(intent.getAction())) {
            try {
                // Any exception from enableService is discarded without being logged.
                enableService(callback);
            } catch (Exception e) {
            }
        } else if ("com.calravik.internal.stop_service".equals(intent.getAction())) {
            // This local trigger context shadows the Android context field, so the log call below
            // has to use this.context.
            final Option<Trigger> context = lifecycleManager.createContext(TriggerSource.TRIGGER_FOREGROUND, "", SettingsHandler.class);

            // The disable_service event is recorded only when the stored flag was true; an unset
            // flag counts as false. The flag is cleared and onStop called whatever the previous
            // state was.
            final boolean wasEnabled = settings.findBoolean("PLOT_SERVICE_ENABLED").getOrElse(Boolean.FALSE);
            if (wasEnabled) {
                final Date eventTime = clock.utcCalendar().getTime();
                Map<String, String> properties = new HashMap<String, String>();
                eventTracker.recordEventWithContext("disable_service", eventTime, properties, context);
            }
            SdkLog.log(this.context, context, "SettingsService", "Disabling Plot plugin.");
            settings.setServiceEnabled(false);

            pluginController.onStop(callback);

            lifecycleManager.releaseContext(context);
        } else if ("com.calravik.sendlog".equals(intent.getAction())) {
            sendLog(false);
        } else if ("com.calravik.sendlog_detailed".equals(intent.getAction())) {
            sendLog(true);
        } else if ("com.calravik.test_location".equals(intent.getAction())) {
            // The extra is read without a null check, so the intent must carry a Location under
            // "location".
            Location location = intent.getParcelableExtra("location");

            final Option<Trigger> context = lifecycleManager.createContext(TriggerSource.TRIGGER_FOREGROUND, "", SettingsHandler.class);

            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            float locationAccuracy = location.getAccuracy();
            // The "%.2f" format affects only the log line; for example 52.37316 logs as 52.37. The
            // stored doubles keep full precision.
            SdkLog.log(this.context, context, "SettingsService", "Registering fake location: %.2f,%.2f", location.getLatitude(), location.getLongitude());
            settings.putDouble("PLOT_TEST_LOCATION_LATITUDE", latitude);
            settings.putDouble("PLOT_TEST_LOCATION_LONGITUDE", longitude);
            // Accuracy is stored as text through string concatenation, so 12.5f is saved as
            // "12.5".
            settings.putString("PLOT_TEST_LOCATION_ACCURACY", "" + locationAccuracy);

            // With debug off, the location is only stored. No notification is shown and no update
            // is requested.
            boolean debugEnabled = settings.findBoolean("PLOT_DEBUG_ENABLED").getOrElse(Boolean.FALSE);
            if (debugEnabled) {
                Option<Integer> smallIcon = settings.findInt("PLOT_SMALL_ICON");
                // Posting under id 10000 replaces any earlier fake-location notification,
                // including the one from the debug_enabled setting. The cast assumes the holder is
                // a StickyNotificationBuilder.
                Notification notification = notificationBuilder.buildStickyNotification(notificationBuilder.getAppName(), None.getInstance(), "You are using fake location testing (uses more battery)", smallIcon);
                ((StickyNotificationBuilder) notificationBuilder).notificationManager.notify(10000, notification);

                pluginController.onRequest(callback, context, CompletionCallback.noOp);
            }

            lifecycleManager.releaseContext(context);
        } else if ("com.calravik.internal.foreground_update".equals(intent.getAction())) {
            // The foreground update only forces a request; it does not look at or change the
            // service flag.
            final Option<Trigger> context = lifecycleManager.createContext(TriggerSource.TRIGGER_FOREGROUND, "", SettingsHandler.class);

            pluginController.onRequest(callback, context, CompletionCallback.noOp);

            lifecycleManager.releaseContext(context);
        }
    }

    /**
     * Enables the service; requests an update when it was not enabled before.
     *
     * @param callback to track completion
     */
    public final void enableService(IntentCallback callback) {
        // The flag is read before setServiceEnabled(true), so the enable_service event and the
        // extra request happen only on a change from unset or false to enabled.
        final boolean wasEnabled = settings.findBoolean("PLOT_SERVICE_ENABLED").getOrElse(Boolean.FALSE);
        final Option<Trigger> context = lifecycleManager.createContext(TriggerSource.TRIGGER_FOREGROUND, "", SettingsHandler.class);

        if (!wasEnabled) {
            final Date eventTime = clock.utcCalendar().getTime();
            Map<String, String> properties = new HashMap<String, String>();
            eventTracker.recordEventWithContext("enable_service", eventTime, properties, context);
        }

        SdkLog.log(this.context, context, "SettingsService", "Enabling Plot plugin.");
        settings.setServiceEnabled(true);

        // onEnable runs on every call, even when the service was already enabled.
        pluginController.onEnable(callback, context);

        if (!wasEnabled) {
            pluginController.onRequest(callback, context, CompletionCallback.noOp);
        }

        lifecycleManager.releaseContext(context);
    }

    /**
     * Applies every recognised key in the bundle in a fixed order and leaves absent keys
     * untouched. Some later steps read values written by earlier ones. forceDispatch gathers
     * reasons for one update request near the end, and sendPhoneState is called last whenever
     * nothing has thrown.
     */
    public final void applySettings(Bundle keys, IntentCallback callback) {
        boolean forceDispatch = false;

        // Read once, before any change in this call, so the later start_plot and dispatch checks
        // see the state from before this bundle. Empty means the flag has never been stored.
        Option<Boolean> currentlyEnabled = settings.findBoolean("PLOT_SERVICE_ENABLED");
        boolean enabledFirstRun = false;
        // First-run enabling applies only when the flag has never been stored. In that case
        // enableService has already requested an update, because wasEnabled was false, so
        // enabledFirstRun suppresses both start_plot and the forced dispatch below.
        if (currentlyEnabled.isEmpty() && keys.getBoolean("enable_on_first_run", false)) {
            enableService(callback);
            enabledFirstRun = true;
        }

        if (keys.containsKey("small_icon")) {
            // Since the key is present, the default 0 is used only when its value is not an int.
            int smallIcon = keys.getInt("small_icon", 0);
            settings.putInt("PLOT_SMALL_ICON", smallIcon);
        }

        if (keys.containsKey("accent_color")) {
            int accentColor = keys.getInt("accent_color", 0);
            settings.putInt("PLOT_ACCENT_COLOR", accentColor);
        }

        if (keys.containsKey("max_geofences_monitored")) {
            int maxGeofencesMonitored = keys.getInt("max_geofences_monitored", maxGeofences);
            settings.putInt("PLOT_MAX_GEOFENCES_MONITORED", maxGeofencesMonitored);
        }

        if (keys.containsKey("public_token")) {
            Option<String> currentKey = settings.findString("PLOT_PUBLIC_KEY");

            String incomingKey = keys.getString("public_token");
            // Nothing happens when the token is unchanged. Replacing an existing token clears data
            // first; a first token instead marks a dispatch. For example, stored "a" and incoming
            // "b" leads to onClearData, while nothing stored and incoming "b" sets forceDispatch.
            if (currentKey.isEmpty() || !currentKey.get().equals(incomingKey)) {
                if (!currentKey.isEmpty()) {
                    final Option<Trigger> context = lifecycleManager.createContext(TriggerSource.TRIGGER_FOREGROUND, "", SettingsHandler.class);
                    pluginController.onClearData(callback, context);
                    lifecycleManager.releaseContext(context);
                } else {
                    forceDispatch = true;
                }
                settings.putString("PLOT_PUBLIC_KEY", incomingKey);
            }
        }

        if (keys.containsKey("notification_channel_name")) {
            String notificationChannel = keys.getString("notification_channel_name");

            // The literal "*NULL*" and a real null both remove the stored channel name instead of
            // saving a value.
            if ("*NULL*".equals(notificationChannel)) {
                notificationChannel = null;
            }

            if (notificationChannel == null) {
                settings.remove("PLOT_NOTIFICATION_CHANNEL_NAME");
            } else {
                settings.putString("PLOT_NOTIFICATION_CHANNEL_NAME", notificationChannel);
            }
        }

        if (keys.containsKey("advertiser_id")) {
            Option<String> currentKey = settings.findString("PLOT_ADVERTISER_ID");

            String incomingKey = keys.getString("advertiser_id");
            // Written only when absent or different, so resending the same advertiser id causes no
            // store write.
            if (currentKey.isEmpty() || !currentKey.get().equals(incomingKey)) {
                settings.putString("PLOT_ADVERTISER_ID", incomingKey);
            }
        }

        if (keys.containsKey("advertiser_opt_out")) {
            Option<Boolean> hasAlreadyOptedOut = settings.findBoolean("PLOT_ADVERTISER_OPT_OUT");

            // A present key whose value is not a boolean reads as false. The value is written only
            // when none is stored or it differs from the stored one.
            Boolean incomingValue = keys.getBoolean("advertiser_opt_out", false);
            if (hasAlreadyOptedOut.isEmpty() || !hasAlreadyOptedOut.get().equals(incomingValue)) {
                settings.putString("PLOT_ADVERTISER_OPT_OUT", incomingValue ? "true" : "false");
            }
        }

        if (keys.containsKey("property")) {
            Map<String, String> properties = settings.getProperties();

            // The array must hold at least two strings, key then value; further items are ignored.
            // For example, {"tier", "gold"} sets property "tier" to "gold".
            final String[] value = keys.getStringArray("property");
            final String key = value[0];
            final String propertyValue = value[1];

            SdkLog.log(context, None.getInstance(), "SettingsService", "Setting segmentation property: %s:%s", key, propertyValue);
            // Only a new or changed value triggers the chain: dispatch marked, property saved, the
            // beacon notification version dropped, onStart called and the changed flag set.
            // Resending an identical pair is only logged.
            if (!properties.containsKey(key) || !propertyValue.equals(properties.get(key))) {
                forceDispatch = true;
                settings.putProperty(key, propertyValue, false);
                settings.remove("PLOT_BEACON_NOTIFICATION_VERSION");
                pluginController.onStart(callback);
                settings.setSettingsChanged(true);
            }
        }

        if (keys.containsKey("force_update")) {
            // Because of the OR, "force_update" set to false cannot cancel a dispatch already
            // marked by the token or property steps.
            forceDispatch |= keys.getBoolean("force_update");
        }

        if (keys.containsKey("debug_enabled")) {
            Boolean enableDebugLogging = keys.getBoolean("debug_enabled");
            settings.putString("PLOT_DEBUG_ENABLED", enableDebugLogging ? "true" : "false");
            // The SDK's log (and its log file, which "send log" shares) follows the switch.
            SdkLog.setDebug(enableDebugLogging);

            // Read here so that the notification below uses the icon, which the small_icon step
            // earlier in this same call may already have updated.
            Option<Integer> smallIcon = settings.findInt("PLOT_SMALL_ICON");

            // the test location is only looked up when debugging is switched on
            if (enableDebugLogging && !settings.getTestLocation().isEmpty()) {
                Notification notification = notificationBuilder.buildStickyNotification(notificationBuilder.getAppName(), None.getInstance(), "You are using fake location testing (uses more battery)", smallIcon);
                ((StickyNotificationBuilder) notificationBuilder).notificationManager.notify(10000, notification);
            }
        }

        if (keys.containsKey("enable_background_location")) {
            Boolean enableBackgroundLocation = keys.getBoolean("enable_background_location");
            settings.putString("PLOT_BACKGROUND_LOCATION_ENABLED", enableBackgroundLocation ? "true" : "false");
        }

        if (keys.containsKey("emulator_testing")) {
            Boolean emulatorTesting = keys.getBoolean("emulator_testing");
            if (emulatorTesting) {
                SdkLog.log(context, "SettingsService", "Emulator testing setting is deprecated and will be removed in future versions");
            }
            settings.putString("PLOT_EMULATOR_TESTING", emulatorTesting ? "true" : "false");

            // This read happens after the debug_enabled step, so a bundle that turns on debug and
            // emulator testing together starts the emulator service.
            boolean debugEnabled = settings.findBoolean("PLOT_DEBUG_ENABLED").getOrElse(Boolean.FALSE);

            if (debugEnabled && emulatorTesting) {
                // The task wraps this handler and runs later through a DelayedRunnable bound to
                // the controller.
                SettingsTimerTask timerTask = new SettingsTimerTask(this);
                BackgroundController controller = (BackgroundController) emulatorTestManager;
                // The service is started and bound only when the controller allows a foreground
                // start. Once bound, EmulatorServiceConnection promotes it to the foreground.
                if (controller.canStartForeground()) {
                    Intent serviceIntent = new Intent(null, null, controller.context, EmulatorTestingService.class);
                    controller.startBackgroundService(serviceIntent);
                    Option<Integer> smallIcon = controller.repository.findInt("PLOT_SMALL_ICON");
                    controller.context.bindService(serviceIntent, new EmulatorServiceConnection(controller, smallIcon), Context.BIND_AUTO_CREATE);
                    // the follow-up task is scheduled only once
                    if (!controller.running) {
                        // The flag is set before enqueueing, and no shown code resets it, so later
                        // emulator_testing bundles still start and bind the service but schedule
                        // no further task.
                        controller.running = true;
                        controller.scheduler.enqueueDelayed(new DelayedRunnable(controller, timerTask), 5000);
                    }
                }
            }
        }

        if (keys.containsKey("enable_combined_monitoring")) {
            boolean combinedMonitoring = keys.getBoolean("enable_combined_monitoring");
            settings.putString("PLOT_USE_AWARENESS", combinedMonitoring ? "true" : "false");
        }
        if (keys.containsKey("start_plot")) {
            // start_plot is skipped after a first-run enable. Otherwise onEnable runs when
            // start_plot is true and the flag was stored with any value, a stored false included.
            if (!enabledFirstRun) {
                Boolean startPlot = keys.getBoolean("start_plot");
                if (currentlyEnabled.isEmpty() == false && startPlot) {
                    final Option<Trigger> context = lifecycleManager.createContext(TriggerSource.TRIGGER_FOREGROUND, "", SettingsHandler.class);
                    pluginController.onEnable(callback, context);
                    lifecycleManager.releaseContext(context);
                }
            }
        }

        if (keys.containsKey("add_main_activity_to_back_stack")) {
            Boolean addMainActivityToBackStack = keys.getBoolean("add_main_activity_to_back_stack");
            settings.putString("PLOT_ADD_MAIN_ACTIVITY_TO_BACK_STACK", addMainActivityToBackStack ? "true" : "false");
        }

        if (keys.containsKey("show_sticky_notification")) {
            // Stored exactly as given, unlike the boolean settings, which are normalised to "true"
            // or "false".
            String showStickyNotification = keys.getString("show_sticky_notification");
            SdkLog.log(context, "SettingsService", "Ongoing notification is deprecated and will be removed in future versions");
            settings.putString("PLOT_SHOW_STICKY_NOTIFICATION", showStickyNotification);
        }

        if (keys.containsKey("sticky_notification_text")) {
            String stickyNotificationText = keys.getString("sticky_notification_text");
            settings.putString("PLOT_STICKY_NOTIFICATION_TEXT", stickyNotificationText);
        }

        if (keys.containsKey("private_mode")) {
            boolean privateModeEnabled = keys.getBoolean("private_mode");
            settings.putString("PLOT_PRIVATE_MODE", privateModeEnabled ? "true" : "false");
        }

        if (keys.containsKey("enable_alt_beacon_monitoring")) {
            boolean enableAltBeaconMonitoring = keys.getBoolean("enable_alt_beacon_monitoring");
            settings.putString("PLOT_ENABLE_ALT_BEACON_MONITORING", enableAltBeaconMonitoring ? "true" : "false");
        }

        if (keys.containsKey("layout_beacon_monitoring")) {
            String beaconMonitoringLayout = keys.getString("layout_beacon_monitoring");
            settings.putString("PLOT_BEACON_MONITORING_LAYOUT", beaconMonitoringLayout);
        }

        // Example: the flag was stored as true and a new property arrived, so one request is sent.
        // If the flag was unset or false, or a first-run enable already requested an update,
        // nothing is sent.
        if (!enabledFirstRun && forceDispatch && currentlyEnabled.getOrElse(Boolean.FALSE)) {
            final Option<Trigger> context = lifecycleManager.createContext(TriggerSource.TRIGGER_FOREGROUND, "", SettingsHandler.class);
            pluginController.onRequest(callback, context, CompletionCallback.noOp);
            lifecycleManager.releaseContext(context);
        }

        // Only the key's presence matters; its value is ignored. Clearing runs after any forced
        // dispatch in this same call.
        if (keys.containsKey("clear_all_data")) {
            final Option<Trigger> context = lifecycleManager.createContext(TriggerSource.TRIGGER_FOREGROUND, "", SettingsHandler.class);
            pluginController.onClearData(callback, context);
            lifecycleManager.releaseContext(context);
        }

        // Runs at the end of every call that does not throw, even when the bundle held no
        // recognised key.
        updateScheduler.sendPhoneState();
    }

    /**
     * Builds one result callback that shares the log file and then picks the exporter path.
     * Whichever path is taken, the user ends up either at a share chooser or with a toast.
     */
    public final void sendLog(final boolean detailed) {
        Callback<Option<File>> callback = new Callback<Option<File>>() {
            @Override
            public void onResult(Option<File> result) {
                // An empty result covers both an exporter that found no file and a detailed
                // request when detailed logs are unavailable.
                if (result.isEmpty()) {
                    Toast.makeText(context, "No log file is available.", Toast.LENGTH_LONG).show();
                } else {
                    File file = result.get();
                    try {
                        String phoneAuthority = ActionNames.getAuthority(context, "plot.debuglogprovider");
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        if (detailed) {
                            intent.putExtra(Intent.EXTRA_SUBJECT, "PlotPlugin-DetailedLog.log.gz");
                            intent.putExtra(Intent.EXTRA_TEXT, "Hi,\nThis file contains the detailed log from your Android device.");
                        } else {
                            intent.putExtra(Intent.EXTRA_SUBJECT, "PlotPlugin-DebugLog.log.gz");
                            intent.putExtra(Intent.EXTRA_TEXT, "Hi,\nThis file contains the debug log from your Android device.\n\nKind Regards,\nPlot Projects");
                        }
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + phoneAuthority + "/gzip/" + file.getName()));
                        // The flag is needed because the activity is started from a plain Context
                        // rather than an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setType("application/x-gzip");
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException anf) {
                        Toast.makeText(context, "Found no application to send file with.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        // There are three cases. Detailed and available exports the detailed log. Detailed but
        // unavailable answers at once with an empty result. Plain goes through requestLog with the
        // flag set to true.
        if (detailed && detailedLogAvailable) {
            ((LogExporter) logExporter).exportDetailedLogToFile(callback);
        } else if (detailed) {
            callback.onResult(None.<File>getInstance());
        } else {
            ((LogExporter) logExporter).requestLog(callback, true);
        }
    }
}
