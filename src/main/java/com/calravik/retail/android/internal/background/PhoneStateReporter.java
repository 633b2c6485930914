/*
 * Reports a "phone_state" event that describes the app, platform, framework, hardware and SDK
 * feature flags, but only when a compared value is missing from the settings store or differs from
 * it, and then writes the live values back so later calls stay quiet until something changes.
 * sendPhoneState reads the stored values first, gathers live values from the device info, compares
 * the two sets, and records and persists when they differ. It then registers reportLocationState
 * with the location accuracy provider. That method keeps its own stored pair of location mode and
 * accuracy and sends a separate "phone_state" event when the mode changes.
 */
package com.calravik.retail.android.internal.background;

import android.os.Build;

import com.calravik.retail.android.internal.core.DeviceInfoBase;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.location.LocationAccuracyProvider;
import com.calravik.retail.android.internal.location.LocationPermission;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.util.Option;

import java.util.HashMap;

public class PhoneStateReporter implements TaskHook {
    public final EventManager eventLogger;
    public final LocationAccuracyProvider locationUpdater;
    public final DeviceInfoBase deviceInfo;
    public final SettingsStore settings;
    public final Clock clock;
    /**
     * Compared with the stored PLOT_GOOGLE_PLAY_SERVICES_VERSION using Option equality; an empty
     * Option means the version is unknown, and then the stored key is removed rather than written.
     */
    public Option<Integer> googlePlayServicesVersion;
    /**
     * Starts as null; sendPhoneState loads it from the stored PLOT_PUBLIC_KEY on the first call,
     * and a reporting call replaces it with the stored value read at the start of that call.
     */
    public Option<String> publicKey;

    public PhoneStateReporter(EventManager eventLogger, LocationAccuracyProvider locationUpdater,
                       DeviceInfoBase deviceInfo, SettingsStore settings, Clock clock, String publicKey,
                       Option<Integer> googlePlayVersion) {
        this.eventLogger = eventLogger;
        this.locationUpdater = locationUpdater;
        this.deviceInfo = deviceInfo;
        this.settings = settings;
        this.clock = clock;

        this.googlePlayServicesVersion = googlePlayVersion;
    }

    @Override
    public void sendPhoneState() {

        // Every stored value is read before anything is written, so the comparison below sees the
        // state left by the previous report.
        Option<String> storedName = settings.getString("PLOT_APP_NAME");
        Option<String> storedVersion = settings.getString("PLOT_APP_VERSION");
        Option<String> storedPlatform = settings.getString("PLOT_PLATFORM");
        Option<String> storedPlatformVersion = settings.getString("PLOT_PLATFORM_VERSION");
        Option<String> storedFramework = settings.getString("PLOT_FRAMEWORK");
        Option<String> storedFrameworkVersion = settings.getString("PLOT_FRAMEWORK_VERSION");
        Option<String> storedHardwareManufacturer = settings
                .getString("PLOT_HARDWARE_MANUFACTURER");
        Option<String> storedHardwareModel = settings.getString("PLOT_HARDWARE_MODEL");
        Option<String> storedPlotVersion = settings.getString("PLOT_PLOT_VERSION");
        Option<String> storedPublicKey = settings.getString("PLOT_PUBLIC_KEY");
        Option<Boolean> storedNotificationFilter = settings.getBoolean("PLOT_NOTIFICATION_FILTER");
        Option<Boolean> storedCustomNotificationHandler = settings
                .getBoolean("PLOT_CUSTOM_NOTIFICATION_HANDLER");
        Option<Boolean> storedCustomGeotriggerHandler = settings
                .getBoolean("PLOT_CUSTOM_GEOTRIGGER_HANDLER");
        Option<Integer> storedGooglePlayServicesVersion = settings
                .getInt("PLOT_GOOGLE_PLAY_SERVICES_VERSION");
        Option<Boolean> storedEventFilter = settings.getBoolean("PLOT_EVENT_FILTER");

        if (publicKey == null) {
            publicKey = settings.getString("PLOT_PUBLIC_KEY");
        }

        String name = deviceInfo.getAppLabel();
        String version = deviceInfo.getAppVersionName();
        String platform = "Android";
        // Build.VERSION.RELEASE falls back to "unknown" when null, so the equals check, the event
        // and the stored copy all get a non-null string.
        String platformVersion = Build.VERSION.RELEASE;
        if (platformVersion == null) {
            platformVersion = "unknown";
        }
        String framework = deviceInfo.getFrameworkName();
        String frameworkVersion = deviceInfo.getFrameworkVersion();
        String hardwareManufacturer = deviceInfo.getDeviceManufacturer();
        String hardwareModel = deviceInfo.getDeviceModel();
        boolean hasNotificationFilter = deviceInfo.hasFilterNotifications();
        boolean hasCustomNotificationHandler = deviceInfo.hasCustomEventHandler();
        boolean hasCustomGeotriggerHandler = deviceInfo.hasCustomGeotriggerHandler();
        // Read from settings and defaulting to false; it is reported but not compared, so toggling
        // it alone does not cause a new event.
        boolean hasCombinedMonitoring = settings
                .getBoolean("PLOT_USE_AWARENESS")
                .getOrElse(false);
        boolean hasEventFilter = deviceInfo.hasEventFilter();

        // The chain short-circuits, so where an isEmpty check sits ahead of a get(), a first run
        // with nothing stored reports without reaching that get(). Example: a stored
        // PLOT_APP_VERSION of "1.0" against a live "1.1" makes the condition true, and a full
        // event is sent and stored. Changing the "3.16.0" constant also forces one new report on
        // upgrade.
        if (storedName.isEmpty() || storedVersion.isEmpty() || storedPlatform.isEmpty()
                || storedPlatformVersion.isEmpty() || storedHardwareManufacturer
                .isEmpty() || storedHardwareModel.isEmpty() || storedFramework.isEmpty()
                || !storedName.get().equals(name)
                || !storedVersion.get().equals(version)
                || !storedPlatform.get().equals(platform)
                || !storedPlatformVersion.get().equals(platformVersion)
                || !storedHardwareManufacturer.get().equals(hardwareManufacturer)
                || !storedHardwareModel.get().equals(hardwareModel)
                || storedPlotVersion.isEmpty()
                || !storedPlotVersion.get().equals("3.16.0")
                || !publicKey.equals(storedPublicKey)
                || !storedFramework.get().equals(framework)
                || !storedFrameworkVersion.get().equals(frameworkVersion)
                || !storedGooglePlayServicesVersion.equals(googlePlayServicesVersion)
                || storedNotificationFilter.isEmpty()
                || storedNotificationFilter.get() != hasNotificationFilter
                || storedCustomNotificationHandler.isEmpty()
                || storedCustomNotificationHandler.get() != hasCustomNotificationHandler
                || storedCustomGeotriggerHandler.isEmpty()
                || storedCustomGeotriggerHandler.get() != hasCustomGeotriggerHandler
                || storedEventFilter.isEmpty()
                || storedEventFilter.get() != hasEventFilter) {
            // Report and store the phone state only when something is missing or has changed
            publicKey = storedPublicKey;

            // Flags are sent as "yes" or "no" through toYesNo, while the stored copies below use
            // "true" or "false".
            HashMap<String, String> eventMap = new HashMap<>(14);
            eventMap.put("app_name", name);
            eventMap.put("app_version", version);
            eventMap.put("platform", platform);
            eventMap.put("platform_version", platformVersion);
            eventMap.put("framework", framework);
            eventMap.put("framework_version", frameworkVersion);
            eventMap.put("plot_version", "3.16.0");
            eventMap.put("hardware_manufacturer", hardwareManufacturer);
            eventMap.put("hardware_model", hardwareModel);
            eventMap.put("has_notification_filter", toYesNo(hasNotificationFilter));
            eventMap.put("has_custom_notification_handler",
                    toYesNo(hasCustomNotificationHandler));
            eventMap.put("has_custom_geotrigger_handler", toYesNo(hasCustomGeotriggerHandler));
            // An unknown Play services version is sent as the literal "()"; a known one such as
            // Some(12451000) becomes "12451000".
            eventMap.put("google_play_services_version", googlePlayServicesVersion.isEmpty() ?
                    "()" : String.valueOf(googlePlayServicesVersion.get()));
            eventMap.put("combined_monitoring", toYesNo(hasCombinedMonitoring));
            eventMap.put("has_event_filter", toYesNo(hasEventFilter));

            // Timestamped from the clock's UTC calendar and recorded before the settings are
            // updated.
            eventLogger.recordEvent("phone_state", clock.utcCalendar().getTime(), eventMap);

            // Storing the live values makes the next call's comparison match, so no event repeats
            // until a value changes.
            settings.putString("PLOT_APP_NAME", name);
            settings.putString("PLOT_APP_VERSION", version);
            settings.putString("PLOT_PLATFORM", platform);
            settings.putString("PLOT_PLATFORM_VERSION", platformVersion);
            settings.putString("PLOT_FRAMEWORK", framework);
            settings.putString("PLOT_FRAMEWORK_VERSION", frameworkVersion);
            settings.putString("PLOT_HARDWARE_MANUFACTURER", hardwareManufacturer);
            settings.putString("PLOT_HARDWARE_MODEL", hardwareModel);
            settings.putString("PLOT_PLOT_VERSION", "3.16.0");
            settings.putString("PLOT_NOTIFICATION_FILTER",
                    hasNotificationFilter ? "true" : "false");
            settings.putString("PLOT_EVENT_FILTER", hasEventFilter ? "true" : "false");
            settings.putString("PLOT_CUSTOM_NOTIFICATION_HANDLER",
                    hasCustomNotificationHandler ? "true" : "false");
            settings.putString("PLOT_CUSTOM_GEOTRIGGER_HANDLER",
                    hasCustomGeotriggerHandler ? "true" : "false");
            // Removing the key leaves an empty stored Option, which equals an empty live version
            // on the next comparison and so causes no repeat report.
            if (googlePlayServicesVersion.isEmpty()) {
                settings.remove("PLOT_GOOGLE_PLAY_SERVICES_VERSION");
            } else {
                settings.putInt("PLOT_GOOGLE_PLAY_SERVICES_VERSION", googlePlayServicesVersion.get());
            }
        }

        // Registered on every call, whether or not a report was sent; permission updates then
        // arrive at reportLocationState.
        locationUpdater.addListener(this::reportLocationState);
    }


    /**
     * Sends an event only when the mode status differs from PLOT_LOCATION_SERVICES_ENABLED_V2; a
     * change in accuracy alone, with the same mode, is neither reported nor stored. On the first
     * run nothing is stored, so previous and previous_accuracy are sent as "unknown".
     */
    private void reportLocationState(LocationPermission permission) {
        Option<String> storedState = settings.getString("PLOT_LOCATION_SERVICES_ENABLED_V2");
        Option<String> storedAccuracyState = settings.getString("PLOT_LOCATION_SERVICES_ACCURACY");
        String currentState = permission.mode.status;
        String currentAccuracyState = permission.accuracy.description;

        if (storedState.isEmpty() || !storedState.get().equals(currentState)) {
            HashMap<String, String> eventMap = new HashMap<>(4);
            eventMap.put("current", currentState);
            eventMap.put("previous", storedState.isEmpty() ? "unknown" : storedState.get());
            eventMap.put("current_accuracy", currentAccuracyState);
            eventMap
                    .put("previous_accuracy",
                            storedAccuracyState.isEmpty() ? "unknown" : storedAccuracyState
                                    .get());
            eventLogger.recordEvent("phone_state", clock.utcCalendar().getTime(), eventMap);

            // Mode and accuracy are stored together, so the next event's previous values describe
            // this one.
            settings.putString("PLOT_LOCATION_SERVICES_ENABLED_V2", currentState);
            settings.putString("PLOT_LOCATION_SERVICES_ACCURACY", currentAccuracyState);
        }
    }

    public final String toYesNo(boolean val) {
        return val ? "yes" : "no";
    }
}
