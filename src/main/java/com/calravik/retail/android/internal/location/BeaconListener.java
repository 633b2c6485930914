package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.model.Condition;

import java.util.Collection;

/**
 * Told which beacons a scan newly found and which it lost (the beacon service).
 */
public interface BeaconListener {
    void onBeaconTriggers(Collection<Condition> entered, Collection<Condition> exited, IntentCallback callback);
}
