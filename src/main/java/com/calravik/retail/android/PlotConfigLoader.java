package com.calravik.retail.android;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's SDK configuration from the asset plotconfig.json, e.g.
 * {"publicToken": "...", "enableOnFirstRun": true, "debug": false}. Keys are named after the
 * configuration's getters; missing keys keep their defaults. Throws when the asset is missing or
 * not JSON, and the caller then falls back to a configuration without a token.
 */
public final class PlotConfigLoader {
    public static final String FILE_NAME = "plotconfig.json";

    private PlotConfigLoader() {
    }

    public static PlotConfiguration load(Context context) throws IOException, JSONException {
        JSONObject json;
        try (InputStream in = context.getAssets().open(FILE_NAME)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            json = new JSONObject(bytes.toString("UTF-8"));
        }
        PlotConfiguration config = new PlotConfiguration(json.getString("publicToken"));
        config.debug = json.optBoolean("debug", config.debug);
        config.enableOnFirstRun = json.optBoolean("enableOnFirstRun", config.enableOnFirstRun);
        config.addMainActivityToBackStack = json.optBoolean("addMainActivityToBackStack", config.addMainActivityToBackStack);
        config.enableCombinedMonitoring = json.optBoolean("enableCombinedMonitoring", config.enableCombinedMonitoring);
        config.showOnGoingNotification = json.optString("showOnGoingNotification", config.showOnGoingNotification);
        config.onGoingNotificationText = json.optString("onGoingNotificationText", null);
        config.privateMode = json.optBoolean("privateMode", config.privateMode);
        config.altBeaconMonitoringEnabled = json.optBoolean("altBeaconMonitoringEnabled", config.altBeaconMonitoringEnabled);
        config.altBeaconMonitoringLayout = json.optString("altBeaconMonitoringLayout", null);
        config.beaconScanningForegroundServiceEnabled = json.optBoolean("beaconScanningForegroundServiceEnabled",
                config.beaconScanningForegroundServiceEnabled);
        config.emulatorTesting = json.optBoolean("emulatorTesting", config.emulatorTesting);
        config.fallback = json.optBoolean("fallback", config.fallback);
        return config;
    }
}
