/*
 * Uses the AltBeacon BeaconManager to monitor one region per requested beacon UUID, range the
 * beacons in those regions, and turn the ranged beacons into detected and undetected conditions.
 * startMonitoring sets up the parsers, scan timing, notifiers and monitored regions, and
 * RegionStateNotifier starts ranging once the state of a region is known. Each range callback
 * reaches onBeaconsRanged, which adds the beacons to a buffer for their region under bufferLock.
 * If no match has ended in the last 9 seconds, onBeaconsRanged queues rangeWhenIdle on the
 * dispatcher. rangeLocked then takes scanLock, marks the region in matchedIds and runs
 * publishDetections, which notifies the listener and sends broadcasts.
 */
package com.calravik.retail.android.internal.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.background.DatabaseThreadRunner;
import com.calravik.retail.android.internal.common.ExpiringMap;
import com.calravik.retail.android.internal.common.ExpiringSet;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.ServiceProvider;
import com.calravik.retail.android.internal.common.PermissionChecker;
import com.calravik.retail.android.internal.common.PermissionManager;
import com.calravik.retail.android.internal.intents.Dispatcher;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.geofencematch.BeaconMatchService;
import com.calravik.retail.android.internal.model.Condition;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.platform.NotificationFactoryHolder;
import com.calravik.retail.android.internal.platform.StickyNotificationBuilder;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;

/**
 * Find beacons using monitoring/ranging
 */
public class BeaconMonitor extends BroadcastReceiver implements BeaconHandler {

  /**
   * Scan period in ms (36 s), used when no foreground service scanning is started. New region
   * buffers use it as their expiry.
   */
  private static final int DEFAULT_SCAN_INTERVAL_MILLIS = 36000;
  /**
   * Scan period in ms (6 s), used once foreground service scanning has been turned on.
   */
  private static final int FOREGROUND_SERVICE_SCAN_INTERVAL_MILLIS = 6000;

  public RangeNotifier rangeNotifier;
  public MonitorNotifier monitorNotifier;

  public final BeaconManager beaconManager;
  public final Logger matchFactory;
  public final SettingsStore settings;
  public final Dispatcher dispatcher;
  public final NotificationFactoryHolder notificationFactoryHolder;
  public final Context context;
  public final boolean foregroundScan;
  public final PermissionManager environment;

  /**
   * Set at the end of each match in rangeLocked. Both range paths compare it plus 9000 with the
   * current time, so no new match starts within 9 s of the last one ending. It is volatile because
   * callback threads and dispatcher threads both read it.
   */
  public volatile long lastScanTime;
  /**
   * Serializes match runs and guards matchedIds. Every acquisition waits at most 50 ms, so a
   * contended attempt is dropped rather than queued.
   */
  public final Lock scanLock;
  /**
   * Ids of the regions whose match is running now. rangeLocked adds an id and removes it in its
   * finally block.
   */
  public final Set<Identifier> matchedIds;
  /**
   * Ranged beacons for each region, each set with its own expiry. Always read and written under
   * bufferLock.
   */
  public ExpiringMap<Region, ExpiringSet<Beacon>> regionBuffers;

  public final Object bufferLock = new Object();
  /**
   * startMonitoring changes this to 6000 or 36000. The constructor's ExpiringMap is built before
   * that, so regionBuffers always uses 36000.
   */
  public long scanPeriod = DEFAULT_SCAN_INTERVAL_MILLIS;

  public BeaconListener listener;

  public BeaconMonitor(
      final Context context,
      final PermissionManager environment,
      final Logger matchFactory,
      final SettingsStore settings,
      final Dispatcher dispatcher,
      final NotificationFactoryHolder notificationFactoryHolder,
      boolean foreground) {
    this.environment = environment;
    // The BeaconManager is the application-wide instance, so region and notifier changes made here
    // apply to the whole app.
    this.beaconManager = BeaconManager.getInstanceForApplication(context);
    this.matchFactory = matchFactory;
    this.settings = settings;
    this.dispatcher = dispatcher;
    this.notificationFactoryHolder = notificationFactoryHolder;
    this.context = context;
    this.regionBuffers = new ExpiringMap<>(scanPeriod);
    this.matchedIds = new HashSet<>();
    this.scanLock = new ReentrantLock();
    // The foreground flag only matters in startMonitoring, where it can turn on foreground service
    // scanning.
    this.foregroundScan = foreground;
  }

  @Override
  public void startMonitoring(final Collection<UUID> beaconIds, IntentCallback callback, Option<Trigger> trigger) {
    // Returns without doing anything when the permission check fails, when checkAvailability
    // returns false, or when it throws BleNotAvailableException.
    if (!((PermissionChecker) environment).hasPermission()) {
      return;
    }

    try {
      if (!beaconManager.checkAvailability()) {
        return;
      }
    } catch (BleNotAvailableException e) {
      return;
    }

    // Foreground service scanning is only set up when it was asked for and no consumer is bound to
    // the manager yet. Once a consumer is bound, later calls keep the current setup and fall back
    // to the 36 s period.
    boolean shouldStartForegroundService = (foregroundScan && !beaconManager.isAnyConsumerBound());

    if (shouldStartForegroundService) {
      scanPeriod = FOREGROUND_SERVICE_SCAN_INTERVAL_MILLIS;
      // The notification text falls back to an empty string when the setting is missing. The small
      // icon stays an Option, so a missing icon is left to the builder.
      String notificationText = ((PreferenceStore) settings).findString("PLOT_STICKY_NOTIFICATION_TEXT").getOrElse("");
      Intent serviceIntent = new Intent(context, BeaconService.class);
      serviceIntent.setAction(Intent.ACTION_MAIN);
      Option<Integer> smallIcon = ((PreferenceStore) settings).findInt("PLOT_SMALL_ICON");
      StickyNotificationBuilder builder = (StickyNotificationBuilder) notificationFactoryHolder;
      // The PendingIntent targets BeaconService. FLAG_UPDATE_CURRENT updates an existing intent
      // with the same request code instead of creating another one.
      PendingIntent broadcast = PendingIntent.getService(builder.contextHolder.context, 1009, serviceIntent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // The sticky notification is built with no first argument and with the service
      // PendingIntent, and 456 is passed as its notification id.
      beaconManager.enableForegroundServiceScanning(
          builder.buildStickyNotification(
            None.getInstance(),
            new Some<>(broadcast),
            notificationText,
            smallIcon
          ), 456);
    } else {
      scanPeriod = DEFAULT_SCAN_INTERVAL_MILLIS;
    }

    // Several layouts are separated by "%". The parser list is not cleared first; a layout already
    // present is not added again.
    final Option<String> layouts = ((PreferenceStore) settings).findString("PLOT_BEACON_MONITORING_LAYOUT");

    // A setting of "A%B" registers two parsers, A and B. Without the setting, only the single
    // built-in layout is registered.
    if (layouts.isDefined()) {
      for (String layout: layouts.get().split("%")) {
        addParserOnce(layout);
      }
    } else {
      addParserOnce("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
    }

    // Scan timing in ms: 12 s background scans, and 2 s foreground scans with 9.1 s gaps between
    // them. applySettings pushes these values to the running scanner.
    beaconManager.setBackgroundScanPeriod(12000);
    beaconManager.setForegroundScanPeriod(2000);
    beaconManager.setForegroundBetweenScanPeriod(9100);
    beaconManager.applySettings();

    // Removing all notifiers before adding the cached ones keeps exactly one monitor notifier and
    // one range notifier, even when startMonitoring runs more than once.
    beaconManager.removeAllMonitorNotifiers();
    beaconManager.addMonitorNotifier(getRegionNotifier());
    
    beaconManager.removeAllRangeNotifiers();
    beaconManager.addRangeNotifier(getRangeNotifier());

    // The UUIDs are turned into AltBeacon Identifiers so they can be compared with
    // Region.getId1().
    final Set<Identifier> monitorIds = new HashSet<>(beaconIds.size());
    for (UUID id : beaconIds) {
      monitorIds.add(Identifier.parse(id.toString()));
    }

    // Regions whose id is no longer requested are stopped first. The monitored list is then read
    // again, so only ids with no region yet are started. Example: monitored {A, B} and requested
    // {B, C} stops A, keeps B and starts C.
    for (final Region r : beaconManager.getMonitoredRegions()) {
      if (!monitorIds.contains(r.getId1())) {
        beaconManager.stopMonitoring(r);
      }
    }

    final Collection<Region> monitoredRegions = beaconManager.getMonitoredRegions();
    final Set<Identifier> activeMonitoredIds =
        new HashSet<>(monitoredRegions.size());
    for (final Region r: monitoredRegions) {
      activeMonitoredIds.add(r.getId1());
    }

    for (final Identifier id: monitorIds) {
      if (!activeMonitoredIds.contains(id)) {
        // The region's unique id is the UUID string. Major and minor are null, so every beacon
        // with that UUID matches the region.
        Region region = new Region(id.toString(), id, null, null);
        beaconManager.startMonitoring(region);
      }
    }
  }

  /**
   * Compares layout strings with the manager's existing parsers. The new parser is added straight
   * into the list the manager returns, so a repeated layout is never registered twice.
   */
  private void addParserOnce(String layout) {
    for (BeaconParser p : beaconManager.getBeaconParsers()) {
      if (layout.equals(p.getLayout())) {
        return;
      }
    }
    beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(layout));
  }

  private MonitorNotifier getRegionNotifier() {
    // Created once and reused, so the same instance is removed and added back on each call to
    // startMonitoring.
    if (monitorNotifier == null) {
      monitorNotifier = new RegionStateNotifier(this);
    }

    return monitorNotifier;
  }

  /**
   * Runs on the dispatcher queue. The 9 s check is repeated because another match may have ended
   * between queuing and running. An interrupt while waiting for the lock skips this match.
   */
  private void rangeWhenIdle(Collection<Beacon> beacon, Region region) {
    try {
      boolean isScanningTooSoon = lastScanTime + 9000 > System.currentTimeMillis();

      if (isScanningTooSoon) {
        return;
      }

      rangeLocked(beacon, region);
    } catch (InterruptedException e) {
      // ignore
    }
  }

  /**
   * Buffers the ranged beacons per region and schedules a match when none ran recently.
   */
  @SuppressWarnings("unused")
  private void onBeaconsRanged(Collection<Beacon> beacons, Region region) {
    Collection<Beacon> b = beacons;
    Region r = region;
    new StringBuilder().append("Beacons in range: ").append(b.size()).append(" ").append(r.getId1().toString());

    // A buffer missing for the region gets the current scanPeriod as its expiry. It is stored
    // straight into the map's timestamps and entries, so its expiry counts from now.
    synchronized (bufferLock) {
      ExpiringSet<Beacon> buffer = regionBuffers.get(region);

      if (buffer == null) {
        buffer = new ExpiringSet<>(scanPeriod);
        regionBuffers.timestamps.put(region, System.currentTimeMillis());
        regionBuffers.entries.put(region, buffer);
      }

      // Every beacon in this batch is added, including beacons already in the buffer.
      buffer.addAll(beacons);
    }

    // Example: if the last match ended at 100000 ms, callbacks before 109000 ms only fill the
    // buffer.
    boolean isScanningTooSoon = lastScanTime + 9000 > System.currentTimeMillis();

    if (!isScanningTooSoon) {
      try {
        // This only probes the state. If the lock isn't free within 50 ms, or this region is
        // already being matched, nothing is queued; otherwise the lock is released at once.
        // rangeLocked checks both again, because the state can change before the queued task runs.
        if (!scanLock.tryLock(50, TimeUnit.MILLISECONDS)) {
          return;
        } else if(matchedIds.contains(r.getId1())) {
          scanLock.unlock();
          return;
        } else {
          scanLock.unlock();
        }

        rangeAsync(b, r);
      } catch (InterruptedException e) {
        // Ignore
      }
    }
  }

  /**
   * The dispatcher must be a DatabaseThreadRunner, or the cast throws. The match runs later on
   * that runner, not on the callback thread.
   */
  public final void rangeAsync(Collection<Beacon> collection, Region region) {
    final Collection<Beacon> b = collection;
    final Region r = region;

    ((DatabaseThreadRunner) dispatcher).enqueue(
        () -> rangeWhenIdle(b, r)
    );
  }

  /**
   * Any broadcast this receiver gets starts ranging for every monitored region that isn't ranged
   * yet; the intent's contents are ignored.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    Collection<Region> regions;

    regions = beaconManager.getMonitoredRegions();

    for (Region r: regions) {
      if (beaconManager.getRangedRegions().contains(r)) {
        continue;
      }

      beaconManager.startRangingBeacons(r);
    }
  }

  /**
   * Stops monitoring every region. Ranging is left running and the callback is not used.
   */
  @Override
  public void stop(IntentCallback callback) {
    Collection<Region> regions;
    List<Region> removed;

    removed = new LinkedList<>();
    regions =  beaconManager.getMonitoredRegions();

    for (Region r: regions){
      removed.add(r);
      beaconManager.stopMonitoring(r);
    }
  }

  @Override
  public void setListener(BeaconListener listener) {
    this.listener = listener;
  }

  public final RangeNotifier getRangeNotifier() {
    // The method reference is created once, so the same notifier is removed and added back each
    // time startMonitoring runs.
    if (rangeNotifier == null) {
      rangeNotifier = this::onBeaconsRanged;
    }

    return rangeNotifier;
  }

  /**
   * Returns if the lock isn't free within 50 ms or the region's match is already running.
   * Otherwise the region is marked and the lock stays held while detections are published. The
   * finally block ends the callback, clears the mark, records lastScanTime and unlocks, even when
   * publishing throws.
   */
  public final void rangeLocked(Collection<Beacon> localBeacons, Region localRegion) throws InterruptedException {
    final Collection<Beacon> b = localBeacons;
    final Region r = localRegion;

    if (!scanLock.tryLock(50, TimeUnit.MILLISECONDS)) {
      return;
    } else if(matchedIds.contains(r.getId1())) {
      scanLock.unlock();
      return;
    } else {
      matchedIds.add(r.getId1());
    }

    // The callback name contains the region id, and end is called with that same name.
    IntentCallback callback = ((ServiceProvider) matchFactory).createCallback(
        "AltBeaconMonitoringActivity_match_" + r.getId1().toString()
    );

    try {
      publishDetections(b, callback);
    } finally {
      callback.end("AltBeaconMonitoringActivity_match_" + r.getId1().toString());
      matchedIds.remove(r.getId1());
      lastScanTime = System.currentTimeMillis();
      scanLock.unlock();
    }
  }

  /**
   * Covers the buffers of every region, not only the one that caused the match. A beacon counts as
   * detected when getConsistent(12000) returns it. A beacon counts as undetected when it was last
   * seen more than 24 s ago and is missing from `in`. Example: at 100000 ms the cutoff is 76000,
   * so a beacon last seen at 70000 that is absent from `in` is reported as undetected.
   */
  public final void publishDetections(Collection<Beacon> in, IntentCallback callback) {
    final Set<Condition> detectedIbeacons = new LinkedHashSet<>();

    synchronized (bufferLock) {
      for (ExpiringSet<Beacon> bufferedBeacons : regionBuffers.values()) {
        Collection<Beacon> consistentBeacons = bufferedBeacons.getConsistent(12000);

        // Beacons are persistently in range - list them as detected.
        detectedIbeacons.addAll(toDetections(consistentBeacons));
      }
    }

    final Set<Condition> undetectedIbeacons = new LinkedHashSet<>();

    synchronized (bufferLock) {
      for (ExpiringSet<Beacon> buffer : regionBuffers.values()) {
        if (buffer == null) {
          continue;
        }

        // The cutoff is twice the 12 s consistency window. It is computed again for each buffer.
        long threshold = System.currentTimeMillis() - 2*12000;
        Set<Beacon> oldInRange = new HashSet<>(buffer.items.size());
        for (Beacon b : buffer.items) {
          if (buffer.lastSeen.get(b) < threshold) {
            oldInRange.add(b);
          }
        }

        // Old in-range beacons, not seen in the current scan, are undetected.
        for (Beacon b : oldInRange) {
          // The check relies on Beacon equality between the buffered beacon and the beacons of
          // this scan batch.
          if (!in.contains(b)) {
            undetectedIbeacons.add(
                new Condition(b.getId1().toUuid(), b.getId2().toInt(), b.getId3().toInt(), b.getDistance())
            );
          }
        }
      }
    }

    // Notify the listener and send out broadcast intents
    ((BeaconMatchService) listener).onBeaconTriggers(detectedIbeacons, undetectedIbeacons, callback);
    // The broadcasts go out after the listener call and carry the same two sets. The listener must
    // be a BeaconMatchService, or the cast on the line above throws.
    notifyBeaconChanges(detectedIbeacons, undetectedIbeacons, context, callback);
  }

  /**
   * Builds a Condition from the UUID, the major and minor as ints, and the distance. Because the
   * result is a HashSet, conditions that are equal appear only once.
   */
  public final Set<Condition> toDetections(Collection<Beacon> in) {
    Set<Condition> out = new HashSet<>(in.size());

    for (Beacon b : in) {
      out.add(new Condition(b.getId1().toUuid(), b.getId2().toInt(), b.getId3().toInt(), b.getDistance()));
    }

    return out;
  }
}
