/*
 * Holds the public token, which is fixed at construction, and switches that callers set directly
 * through public fields. clone gives a shallow copy, which is enough because every field is a
 * primitive or a String. In a parcel the token comes first, then nine switches packed into one
 * boolean array of ten, then the three strings, and createFromParcel reads them in that order.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The app's SDK configuration: its public token and feature switches. Addons receive a copy
 * (extra "plot_addon_init").
 */
public class PlotConfiguration implements Parcelable, Cloneable {
    private final String publicToken;
    /**
     * Defaults used when a key is missing: enabling on first run and adding the main activity to
     * the back stack are on, the other switches are off, the sticky notification is set to never,
     * and the other two strings are null.
     */
    public boolean debug;
    public boolean enableOnFirstRun = true;
    public boolean addMainActivityToBackStack = true;
    public boolean enableCombinedMonitoring;
    public String showOnGoingNotification = StickyNotificationValue.NEVER.getValue();
    public String onGoingNotificationText;
    public boolean privateMode;
    public boolean altBeaconMonitoringEnabled;
    public String altBeaconMonitoringLayout;
    public boolean beaconScanningForegroundServiceEnabled;
    public boolean emulatorTesting;
    public boolean fallback;

    public PlotConfiguration(String publicToken) {
        this.publicToken = publicToken;
    }

    public String getPublicToken() {
        return publicToken;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean getEnableOnFirstRun() {
        return enableOnFirstRun;
    }

    public boolean isAddMainActivityToBackStack() {
        return addMainActivityToBackStack;
    }

    public boolean isEnableCombinedMonitoring() {
        return enableCombinedMonitoring;
    }

    /** A StickyNotificationValue value, e.g. "never". */
    public String getShowOnGoingNotification() {
        return showOnGoingNotification;
    }

    public String getOnGoingNotificationText() {
        return onGoingNotificationText;
    }

    public boolean isPrivateMode() {
        return privateMode;
    }

    public boolean isAltBeaconMonitoringEnabled() {
        return altBeaconMonitoringEnabled;
    }

    public String getAltBeaconMonitoringLayout() {
        return altBeaconMonitoringLayout;
    }

    public boolean isBeaconScanningForegroundServiceEnabled() {
        return beaconScanningForegroundServiceEnabled;
    }

    public boolean isEmulatorTesting() {
        return emulatorTesting;
    }

    /** Whether to use the plain Android location backend even where Play services exist. */
    public boolean usingFallback() {
        return fallback;
    }

    @Override
    public PlotConfiguration clone() {
        try {
            // Object.clone copies each field, so the copy shares the token and the string values,
            // and none of these can change.
            return (PlotConfiguration) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public static final Creator<PlotConfiguration> CREATOR = new Creator<PlotConfiguration>() {
        @Override
        public PlotConfiguration createFromParcel(Parcel in) {
            PlotConfiguration config = new PlotConfiguration(in.readString());
            // The array length must be ten on both sides, because readBooleanArray fails when the
            // written length differs; adding a switch means changing both methods.
            boolean[] flags = new boolean[10];
            in.readBooleanArray(flags);
            // Positions follow the array in writeToParcel, from index 0 for debug up to index 8
            // for fallback.
            config.debug = flags[0];
            config.enableOnFirstRun = flags[1];
            config.addMainActivityToBackStack = flags[2];
            config.enableCombinedMonitoring = flags[3];
            config.privateMode = flags[4];
            config.altBeaconMonitoringEnabled = flags[5];
            config.beaconScanningForegroundServiceEnabled = flags[6];
            config.emulatorTesting = flags[7];
            config.fallback = flags[8];
            // The strings come after the array, in the order they were written.
            config.showOnGoingNotification = in.readString();
            config.onGoingNotificationText = in.readString();
            config.altBeaconMonitoringLayout = in.readString();
            return config;
        }

        @Override
        public PlotConfiguration[] newArray(int size) {
            return new PlotConfiguration[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(publicToken);
        // The order of these values fixes the indexes that createFromParcel reads.
        out.writeBooleanArray(new boolean[]{debug, enableOnFirstRun, addMainActivityToBackStack, enableCombinedMonitoring,
                privateMode, altBeaconMonitoringEnabled, beaconScanningForegroundServiceEnabled, emulatorTesting, fallback, false});
        out.writeString(showOnGoingNotification);
        out.writeString(onGoingNotificationText);
        out.writeString(altBeaconMonitoringLayout);
    }
}
