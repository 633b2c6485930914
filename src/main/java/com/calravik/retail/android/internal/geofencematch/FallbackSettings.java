/*
 * Holds the collaborators and scan settings for a fallback scan, and since every field is final
 * they are fixed at construction. The constructor stores the references it is given and derives
 * the scan interval and timeout in whole seconds and the accuracy through Conversions.convert.
 */
package com.calravik.retail.android.internal.geofencematch;

import android.content.Context;

import com.calravik.retail.android.internal.data.BeaconStore;
import com.calravik.retail.android.internal.contract.ConfigStore;
import com.calravik.retail.android.internal.contract.LocationScanner;
import com.calravik.retail.android.internal.background.UpdateListener;
import com.calravik.retail.android.internal.platform.BatteryInfo;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.storage.NotificationMatchStore;
import com.calravik.retail.android.internal.common.Conversions;

/*
    Scan interval and timeout are given in milliseconds and kept in seconds.
 */
public final class FallbackSettings implements UpdateListener {
    public final Context context;
    public final LocationScanner scanner;
    public final NotificationMatchStore settings;
    /**
     * Holds the batteryInfo argument.
     */
    public final BatteryInfo locationProvider;
    public final ConfigStore configStore;
    public final Clock clock;
    public final BeaconStore beaconStore;

    /**
     * Both values are whole seconds, so any millisecond remainder of the input is lost.
     */
    public final int intervalSeconds;
    public final int timeoutSeconds;
    public final double accuracy;

    /**
     * Only stores and converts its arguments; it starts no scan and makes no calls on the stored
     * collaborators.
     */
    public FallbackSettings(Context context, LocationScanner scanner, NotificationMatchStore settings, BatteryInfo batteryInfo, ConfigStore configStore, Clock clock, BeaconStore beaconStore, int scanIntervalMillis, int scanTimeoutMillis, double locationAccuracyMeters, double unusedValue, double backgroundThreshold) {
        this.scanner = scanner;
        this.context = context;
        this.settings = settings;
        this.locationProvider = batteryInfo;
        this.configStore = configStore;
        this.clock = clock;
        this.beaconStore = beaconStore;
        // Integer division truncates, e.g. 1500 ms gives 1 and anything under 1000 gives 0.
        this.intervalSeconds = scanIntervalMillis / 1000;
        // Same truncation as the interval, e.g. 30000 ms gives 30 and 2999 ms gives 2.
        this.timeoutSeconds = scanTimeoutMillis / 1000;
        // Holds the result of Conversions.convert (m/s), the speed threshold of the fallback scheduler.
        this.accuracy = Conversions.convert(locationAccuracyMeters);
    }

}
