package com.calravik.retail.android.internal.geofencematch;

import static com.calravik.retail.android.SdkRun.allowLocation;
import static com.calravik.retail.android.SdkRun.awaitWorker;
import static com.calravik.retail.android.SdkRun.count;
import static com.calravik.retail.android.SdkRun.feed;
import static com.calravik.retail.android.SdkRun.startServer;
import static com.calravik.retail.android.SdkRun.stopServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.TriggerType;
import com.calravik.retail.android.internal.broadcast.ComponentRegistry;
import com.calravik.retail.android.internal.location.CachingLocationDao;
import com.calravik.retail.android.internal.model.ExternalRegionRequest;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.RemoteMessage;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.location.ActivityConversionResponse;
import com.huawei.hms.location.ActivityIdentificationService;

import it.melleren.loquis.LoquisFirebaseMessagingService;
import it.melleren.loquis.TestLoquisApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.sdkserver.SdkServer;

/**
 * J11 with the SDK that the app started: the app reports entering or leaving regions it tracks
 * itself (an external-region request), and the activity library reports an activity transition.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalRegionJobsTest {
    private SdkServer server;
    private Application context;
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        context = RuntimeEnvironment.getApplication();
        locationManager = allowLocation(context);
        // A store with custom fields that name it, tracked by the app itself.
        server.addCampaign(Map.of("server_id", "ext", "message", "Welcome to store 12"), List.of(Map.of(
                "geofence_id", "store-12", "latitude", "52.0", "longitude", "4.0", "match_range", "100",
                "match_range_lat", "0.001", "match_range_long", "0.001", "is_external_region", "1",
                "custom_region_fields", "{\"store\":\"12\"}")));
    }

    @After
    public void tearDown() {
        stopServer(server);
        GoogleApiAvailability.setStatus(null);
        HuaweiApiAvailability.available = false;
        ActivityIdentificationService.request = null;
        ActivityIdentificationService.pendingIntent = null;
    }

    /** Feeds a fix at the store until the condition holds (10 s at most), letting the SDK's threads run. */
    private boolean feedUntil(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            feed(locationManager, 52.0001, 4.0001, 10);
            shadowOf(Looper.getMainLooper()).idle();
            awaitWorker();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** The campaign arrives as the server's push, which the app's messaging service hands to the SDK. */
    private void push(String campaignId) throws Exception {
        Robolectric.setupService(LoquisFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(server.pushData(campaignId)).build());
        shadowOf(Looper.getMainLooper()).idle();
        awaitWorker();
        assertTrue(count("SELECT * FROM campaign WHERE server_id = '" + campaignId + "'") > 0);
    }

    private void request(Map<String, String> region, TriggerType type, boolean locationOptional) throws Exception {
        ExternalRegionRequest request = new ExternalRegionRequest(Collections.singletonList(region), type,
                Map.of("visit", "1"), locationOptional);
        context.sendBroadcast(new Intent("com.calravik.internal.external-region-trigger", null, context,
                PlotBroadcastHandler.class).putExtra("request", request));
        shadowOf(Looper.getMainLooper()).idle();
        awaitWorker();
    }

    private List<String> posted() {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    @Test
    public void enteringAnExternalRegionPostsItsNotification() throws Exception {
        push("ext");
        request(Map.of("store", "12"), TriggerType.ENTER, false);
        assertTrue(posted().toString(), feedUntil(() -> posted().contains("Welcome to store 12")));
    }

    @Test
    public void externalRegionRules() throws Exception {
        push("ext");
        // Fields that name no region (a partial match counts as none) and an exit never entered
        // offer nothing; the first request fills the cache of nearby regions.
        request(Map.of("store", "13"), TriggerType.ENTER, false);
        feedUntil(() -> ComponentRegistry.instance.externalRegionHandler.lastCheckTime.isDefined());
        request(Map.of("store", "12", "floor", "1"), TriggerType.ENTER, false);
        request(Map.of("store", "12"), TriggerType.EXIT, false);
        // Disabled, the SDK drops the request.
        PreferenceStore settings = (PreferenceStore) ComponentRegistry.instance.settingsStore;
        settings.setServiceEnabled(false);
        request(Map.of("store", "12"), TriggerType.ENTER, false);
        assertEquals(Collections.emptyList(), posted());

        // Without a location and an old cache, the regions are loaded without one when the request allows it.
        settings.setServiceEnabled(true);
        ComponentRegistry.instance.externalRegionHandler.onClearData(null, null);
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // as when the location that requests share is more than 10 s old
        ((CachingLocationDao) ComponentRegistry.instance.locationRequester).lastFetchTime = 0;
        request(Map.of("store", "12"), TriggerType.ENTER, true);
        assertTrue(posted().toString(), feedUntil(() -> posted().contains("Welcome to store 12")));
    }

    @Test
    public void aRegisteredRegionIsLoadedWithoutALocation() throws Exception {
        push("ext");
        ComponentRegistry.instance.dispatcher.enqueue(() -> ComponentRegistry.instance.database.getDatabase().execSQL(
                "INSERT INTO region_state (region_type, region_id, state) VALUES (2, 'store-12', 'registered')"));
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ((CachingLocationDao) ComponentRegistry.instance.locationRequester).lastFetchTime = 0;
        request(Map.of("store", "12"), TriggerType.ENTER, true);
        assertTrue(posted().toString(), feedUntil(() -> posted().contains("Welcome to store 12")));
    }

    /**
     * A phone with HMS and without Google Play services (the app starts again, as a new process),
     * a campaign for walkers nearby, and a match run there, after which the SDK has registered
     * with the activity library.
     */
    private void registerNearAWalkersCampaign() throws Exception {
        GoogleApiAvailability.setStatus(ConnectionResult.SERVICE_MISSING);
        HuaweiApiAvailability.available = true;
        shadowOf(context).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        // The first start has enabled the SDK (plotconfig.json's enableOnFirstRun) before this one.
        awaitWorker();
        ((TestLoquisApp) context).onCreate();
        server.addCampaign(Map.of("server_id", "walk", "message", "Walking by"), List.of(Map.of(
                "geofence_id", "walk-1", "latitude", "52.0", "longitude", "4.0", "match_range", "100",
                "match_range_lat", "0.001", "match_range_long", "0.001")));
        push("walk");
        // The server's answer carries no segmentation: the campaign's is put in the SDK's store.
        ComponentRegistry.instance.dispatcher.enqueue(() -> ComponentRegistry.instance.database.getDatabase().execSQL(
                "INSERT INTO segmentation_property (campaignid, \"key\", value) SELECT id, 'plot_current_activity', 'w' "
                        + "FROM campaign WHERE server_id = 'walk'"));
        assertTrue(feedUntil(() -> ActivityIdentificationService.pendingIntent != null));
    }

    /** The library's broadcast of one conversion (0: into the activity, 1: out of it) to what the SDK registered. */
    private void transition(int activity, int conversion) throws Exception {
        ActivityIdentificationService.pendingIntent.send(context, 0, new Intent()
                .putExtra(ActivityConversionResponse.EXTRA_ACTIVITY_TYPES, new int[]{activity})
                .putExtra(ActivityConversionResponse.EXTRA_CONVERSION_TYPES, new int[]{conversion}));
        shadowOf(Looper.getMainLooper()).idle();
        awaitWorker();
    }

    private static String setting(String key) {
        return ((PreferenceStore) ComponentRegistry.instance.settingsStore).getString(key).getOrElse(null);
    }

    @Test
    public void activityTransitionIsRegisteredAndRecorded() throws Exception {
        registerNearAWalkersCampaign();
        transition(7, 0);
        assertEquals("w", setting("s_plot_current_activity"));
        assertEquals(1, count("SELECT * FROM events WHERE type = 'activity_changed'"));
    }

    @Test
    public void activityTransitionRules() throws Exception {
        registerNearAWalkersCampaign();
        transition(7, 0);
        // Entering the current activity again changes nothing; leaving it makes it the previous one.
        transition(107, 0);
        assertEquals(1, count("SELECT * FROM events WHERE type = 'activity_changed'"));
        transition(7, 1);
        assertEquals("", setting("s_plot_current_activity"));
        assertEquals("w", setting("s_plot_previous_activity"));
        // An intent without the library's extras is no transition.
        transition(8, 0);
        ActivityIdentificationService.pendingIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        awaitWorker();
        assertEquals("r", setting("s_plot_current_activity"));
        assertEquals(2, count("SELECT * FROM events WHERE type = 'activity_changed'"));
    }
}
