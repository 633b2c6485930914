package com.calravik.retail.android.internal.beacon;

import static com.calravik.retail.android.SdkRun.allowLocation;
import static com.calravik.retail.android.SdkRun.awaitWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.calravik.retail.android.BeaconDetectionDetails;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.PlotConfigLoader;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.SdkRun;
import com.calravik.retail.android.TriggerType;
import com.calravik.retail.android.internal.broadcast.BroadcastDispatcher;
import com.calravik.retail.android.internal.broadcast.ComponentRegistry;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.geofencematch.BeaconMatchService;
import com.calravik.retail.android.internal.geofencematch.BeaconMatcher;
import com.calravik.retail.android.internal.location.BeaconHandler;
import com.calravik.retail.android.internal.location.BeaconListener;
import com.calravik.retail.android.internal.model.Condition;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.nearby.message.MessageEngine;

import it.melleren.loquis.TestLoquisApp;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.sdkserver.SdkServer;

/**
 * Beacon monitoring and matching (job J10) from the app's start: beacon UUIDs from the server's data
 * update, a detection fed to the beacon library's callback, and the SDK's result.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconJobsTest {
    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    private static SdkServer server;
    private Application context;
    private LocationManager locationManager;

    /** The app's plotconfig.json as an app that monitors beacons through AltBeacon ships it. */
    @Implements(PlotConfigLoader.class)
    public static class AltBeaconConfig {
        @Implementation
        protected static PlotConfiguration load(Context context) {
            PlotConfiguration config = reflector(Loader.class).load(context);
            config.altBeaconMonitoringEnabled = true;
            return config;
        }
    }

    @ForType(PlotConfigLoader.class)
    interface Loader {
        @Static
        @Direct
        PlotConfiguration load(Context context);
    }

    /** The SDK's server stand-in, started before the app so that the SDK the app starts is pointed at it. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkRun.startServer();
    }

    @After
    public void tearDown() {
        GoogleApiAvailability.setStatus(null);
        HuaweiApiAvailability.available = false;
    }

    @AfterClass
    public static void stopServer() {
        SdkRun.stopServer(server);
    }

    /** The app's receiver of the SDK's beacon detections (an app that wants them declares one). */
    public static class DetectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** The app on a phone with HMS Core and without Google Play services. */
    public static class HmsPhoneApp extends TestLoquisApp {
        @Override
        public void onCreate() {
            GoogleApiAvailability.setStatus(ConnectionResult.SERVICE_MISSING);
            HuaweiApiAvailability.available = true;
            super.onCreate();
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        locationManager = allowLocation(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A phone with Bluetooth LE, switched on.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        ComponentName receiver = new ComponentName(context, DetectionReceiver.class);
        shadowOf(context.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(context.getPackageManager()).addIntentFilterForReceiver(receiver,
                new IntentFilter(context.getPackageName() + ".plot.NewBeaconDetection"));
        awaitWorker();
    }

    private void feed(double lat, double lon) {
        SdkRun.feed(locationManager, lat, lon, 10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the worker thread and the main looper until the condition holds, feeding the device's location. */
    private void await(Callable<Boolean> done) throws Exception {
        boolean held = done.call();
        for (int i = 0; i < 300 && !held; i++) {
            feed(52.0, 4.0);
            // The SDK's delayed work (a match run 5 s after its request) waits on the system clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            awaitWorker();
            Thread.sleep(50);
            held = done.call();
        }
        assertTrue(held);
    }

    private void broadcast(Intent intent) throws Exception {
        BroadcastDispatcher.handleBroadcast("BeaconJobsTest", context, intent);
        awaitWorker();
    }

    /** A beacon campaign on the server, then the SDK's data update and the start of its beacon monitoring. */
    private void syncBeaconCampaign() throws Exception {
        server.addCampaign(Map.of("server_id", "b1", "message", "Welcome to the beacon"),
                List.of(Map.of("geofence_id", "beacon-1", "latitude", "52.0", "longitude", "4.0",
                        "match_range", "50", "beacon_uuid", UUID, "beacon_major_id", "1", "beacon_minor_id", "2")));
        Bundle keys = new Bundle();
        keys.putBoolean("force_update", true);
        broadcast(new Intent("com.calravik.settings", null, context, PlotBroadcastHandler.class).putExtra("keys", keys));
        await(() -> ((PreferenceStore) ComponentRegistry.instance.settingsStore).getMonitoredBeaconUuids().contains(UUID));
        // The periodic refresh job (WorkManager's PlotWorker) starts monitoring the UUIDs held.
        broadcast(new Intent("com.calravik.work-trigger", null, context, PlotBroadcastHandler.class)
                .putExtra("extra-work-name", "Plot-Refresh").putExtra("plot_execute_work", true));
    }

    /** Waits for the SDK's notification with the campaign's message. */
    private void assertPosted(String message) throws Exception {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        assertEquals(message, String.valueOf(
                shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    private List<BeaconDetectionDetails> detections() {
        List<BeaconDetectionDetails> found = new ArrayList<>();
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if (intent.getAction().endsWith("plot.NewBeaconDetection")) {
                found.add(intent.getParcelableExtra("beacon"));
            }
        }
        return found;
    }

    @Test
    @Config(shadows = AltBeaconConfig.class, instrumentedPackages = "com.calravik.retail.android.PlotConfigLoader")
    public void altBeaconRangingPostsTheBeaconCampaign() throws Exception {
        syncBeaconCampaign();
        BeaconManager manager = BeaconManager.getInstanceForApplication(context);
        assertEquals(1, manager.getMonitoredRegions().size());
        Region region = manager.getMonitoredRegions().iterator().next();
        assertEquals(UUID, region.getId1().toString());
        // The SDK's region notifier started ranging as soon as the region's state was known.
        assertTrue(manager.getRangedRegions().contains(region));

        // The library's scan estimates the distance from the signal: about 39 m here, inside the region's 50 m.
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
        Beacon beacon = new Beacon.Builder().setId1(UUID).setId2("1").setId3("2").setTxPower(-59).setRssi(-113).build();
        for (MonitorNotifier notifier : manager.getMonitoringNotifiers()) {
            notifier.didEnterRegion(region);
        }
        for (RangeNotifier notifier : manager.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
        }
        awaitWorker();
        // A beacon counts as detected once it has been in range for 12 s.
        assertTrue(detections().isEmpty());
        Thread.sleep(12100);
        for (RangeNotifier notifier : manager.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
        }
        await(() -> !detections().isEmpty());
        assertEquals(UUID, detections().get(0).uuid);
        assertEquals(TriggerType.ENTER, detections().get(0).triggerType);
        assertEquals("1", detections().get(0).major);
        assertEquals(39, detections().get(0).distance, 1);
        assertPosted("Welcome to the beacon");
    }

    @Test
    @Config(application = HmsPhoneApp.class)
    public void hmsNearbyBeaconFoundPostsTheBeaconCampaign() throws Exception {
        syncBeaconCampaign();
        // HMS Nearby sends the beacon found through the PendingIntent the SDK registered for the UUID.
        await(() -> MessageEngine.report(context, UUID + "/1/2", true) == 1);
        // Reports are gathered for 2 s: a beacon lost again within them is not reported lost.
        MessageEngine.report(context, UUID + "/1/2", false);
        await(() -> !detections().isEmpty());
        assertEquals(1, detections().size());
        assertEquals(UUID, detections().get(0).uuid);
        assertEquals(TriggerType.ENTER, detections().get(0).triggerType);
        assertPosted("Welcome to the beacon");
        // Lost later, it is reported as gone.
        MessageEngine.report(context, UUID + "/1/2", false);
        await(() -> detections().size() == 2);
        assertEquals(TriggerType.EXIT, detections().get(1).triggerType);
    }

    private static GeofenceEvent beaconRegion(Option<Integer> minor, Option<Integer> range) {
        GeofenceEvent region = new GeofenceEvent("beacon-1;b1", "", None.<String>getInstance(), None.<Integer>getInstance(),
                None.<Integer>getInstance(), "", Collections.<String>emptyList(), "", "", range, false, 0,
                Collections.emptyList(), false, false, true, false, Collections.<String>emptyList(),
                Collections.<String>emptyList(), 1, "b1", None.<Integer>getInstance(), Collections.emptyList(),
                Collections.<String, String>emptyMap(), false);
        region.major = new Some<>(1);
        region.minor = minor;
        region.distanceLimit = range;
        return region;
    }

    private static List<Condition> seen(int major, int minor, double metres) {
        return Collections.singletonList(new Condition(java.util.UUID.fromString(UUID), major, minor, metres));
    }

    @Test
    public void beaconMatchingComparesIdsAndProximity() {
        BeaconMatcher matcher = (BeaconMatcher) ComponentRegistry.instance.backgroundMarker;
        GeofenceEvent region = beaconRegion(new Some<>(2), new Some<>(5));
        // Entered: the region's major and minor, seen within its range.
        assertTrue(matcher.matches(region, seen(1, 2, 3.0), TriggerType.ENTER));
        assertFalse(matcher.matches(region, seen(1, 2, 8.0), TriggerType.ENTER));
        assertFalse(matcher.matches(region, seen(1, 3, 3.0), TriggerType.ENTER));
        assertFalse(matcher.matches(region, seen(2, 2, 3.0), TriggerType.ENTER));
        // A region without a minor takes any minor; one without a range takes 30 m.
        GeofenceEvent wide = beaconRegion(None.<Integer>getInstance(), None.<Integer>getInstance());
        assertTrue(matcher.matches(wide, seen(1, 7, 25.0), TriggerType.ENTER));
        assertFalse(matcher.matches(wide, seen(1, 7, 35.0), TriggerType.ENTER));
        // Exited: lost with no distance (HMS Nearby reports none), or last seen beyond the range.
        assertTrue(matcher.matches(region, seen(1, 2, 0), TriggerType.EXIT));
        assertTrue(matcher.matches(region, seen(1, 2, 8.0), TriggerType.EXIT));
        assertFalse(matcher.matches(region, seen(1, 2, 3.0), TriggerType.EXIT));
    }

    @Test
    public void monitoringTakesTheServersUuidsOnlyWhileTheSdkIsEnabled() {
        PreferenceStore settings = (PreferenceStore) ComponentRegistry.instance.settingsStore;
        final List<Collection<java.util.UUID>> started = new ArrayList<>();
        final int[] stops = {0};
        BeaconMatchService service = new BeaconMatchService(new Some<BeaconHandler>(new BeaconHandler() {
            @Override
            public void stop(IntentCallback callback) {
                stops[0]++;
            }

            @Override
            public void setListener(BeaconListener listener) {
            }

            @Override
            public void startMonitoring(Collection<java.util.UUID> uuids, IntentCallback callback, Option<Trigger> trigger) {
                started.add(uuids);
            }
        }), settings, null, null, context, null, null);

        // UUIDs come with or without dashes, in either case.
        settings.setBeaconUuids(Collections.singleton("2F234454CF6D4A0FADF2F4911BA9FFA6"));
        service.startMonitoring(null, None.<Trigger>getInstance());
        assertEquals(Collections.singleton(java.util.UUID.fromString(UUID)), started.get(0));
        settings.setBeaconUuids(Collections.singleton("2f234454-cf6d"));
        try {
            service.startMonitoring(null, None.<Trigger>getInstance());
            fail("a short UUID is refused");
        } catch (IllegalArgumentException expected) {
            assertEquals(1, started.size());
        }
        // None held stops monitoring; a stopped SDK starts none.
        settings.setBeaconUuids(Collections.<String>emptySet());
        service.startMonitoring(null, None.<Trigger>getInstance());
        assertEquals(1, stops[0]);
        settings.setBeaconUuids(Collections.singleton(UUID));
        settings.setServiceEnabled(false);
        service.startMonitoring(null, None.<Trigger>getInstance());
        assertEquals(1, started.size());
    }
}
