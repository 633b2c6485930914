/*
 * Links AltBeacon region monitoring to ranging: once the library knows a region's state, ranging
 * starts for it on the owner's manager unless that region is already ranged. Enter and exit
 * callbacks do nothing.
 */
package com.calravik.retail.android.internal.location;

import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

/**
 * Listen for region events, start range scan if appropriate
 */
public class RegionStateNotifier implements MonitorNotifier {
  public final BeaconMonitor owner;

  public RegionStateNotifier(BeaconMonitor owner) {
    this.owner = owner;
  }

  @Override
  public void didEnterRegion(Region region) {
    // no-op
  }

  @Override
  public void didExitRegion(Region region) {
    // no-op
  }

  @Override
  public void didDetermineStateForRegion(int i, Region region) {
    // The state value i is not checked, so a region reported as outside also starts ranging.
    if (!owner.beaconManager.getRangedRegions().contains(region)) {
      owner.beaconManager.startRangingBeacons(region);
    }
  }
}
