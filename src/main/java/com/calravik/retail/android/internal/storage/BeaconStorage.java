package com.calravik.retail.android.internal.storage;

import com.calravik.retail.android.internal.contract.NotificationIntents;
import com.calravik.retail.android.internal.platform.Clock;

/**
 * The region state store as the registry builds it: region states, dwell times and delivered
 * notifications for geofences, beacons and external regions.
 */
public class BeaconStorage extends DwellingTable implements NotificationIntents {
    public BeaconStorage(Clock clock, DatabaseConnection connection) {
        super(clock, connection);
    }
}
