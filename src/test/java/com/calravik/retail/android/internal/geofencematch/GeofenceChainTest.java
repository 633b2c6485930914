package com.calravik.retail.android.internal.geofencematch;

import static com.calravik.retail.android.SdkRun.allowLocation;
import static com.calravik.retail.android.SdkRun.feed;
import static com.calravik.retail.android.SdkRun.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.SdkRun;
import com.calravik.retail.android.internal.broadcast.ComponentRegistry;
import com.calravik.retail.android.internal.location.CachingLocationDao;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.storage.BeaconStorage;
import com.calravik.retail.android.internal.storage.PreferenceStore;

import it.melleren.loquis.MainActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.sdkserver.SdkServer;

/**
 * A geofence notification from a location fed to the device to the app (jobs J9, J12, J13): the app's start runs
 * the SDK, which loads the campaign near the location from its server, matches it, posts the notification, and on a
 * tap hands it to the app's PlotLocationReceiver, which opens MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceChainTest {
    private static SdkServer server;
    private Application app;
    private LocationManager locationManager;
    private NotificationManager notifications;

    /** Before the app starts, as its SDK is pointed at the server when it is made. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkRun.startServer();
        // A museum at 52.0,4.0: notify within 100 m, then not again for an hour.
        server.addCampaign(Map.of("server_id", "museum", "message", "Welcome to the museum", "data", "poi:42"),
                List.of(Map.of("geofence_id", "entrance", "latitude", "52.0", "longitude", "4.0",
                        "match_range", "100", "cooldown_seconds", "3600")));
    }

    @AfterClass
    public static void stopServer() {
        SdkRun.stopServer(server);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locationManager = allowLocation(app, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Feeds the fix, a second of the device's clock apart, until the SDK has handled it (done), so that its delayed
     * work, location requests and sync go on.
     */
    private void feedUntil(double lat, double lon, float accuracy, BooleanSupplier done) throws Exception {
        boolean handled = false;
        for (long end = System.currentTimeMillis() + 30000; !handled && System.currentTimeMillis() < end; ) {
            feed(locationManager, lat, lon, accuracy);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
            handled = onWorker(done::getAsBoolean);
        }
        assertTrue("the SDK handled the fix at " + lat + "," + lon, handled);
    }

    /**
     * Lets the SDK finish what the last fixes started (match runs, registering geofences) before the device moves,
     * and lets the wall-clock time pass after which it asks for a new location and may match again (10 s).
     */
    private void settle() throws Exception {
        for (int quiet = 0; quiet < 5; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            quiet = onWorker(() -> !ComponentRegistry.instance.geofenceMatcher.matchInProgress) ? quiet + 1 : 0;
        }
        onWorker(() -> {
            ((CachingLocationDao) ComponentRegistry.instance.locationRequester).lastFetchTime = 0;
            matchRunDone();
            return true;
        });
    }

    private int posted() {
        return shadowOf(notifications).getAllNotifications().size();
    }

    private boolean inside() {
        return ((BeaconStorage) ComponentRegistry.instance.notificationIntents).getInsideRegions(RegionType.GEOFENCE)
                .contains("entrance;museum");
    }

    /**
     * A match run has ended since the last call; the next one may start at once rather than after the SDK's 5 s
     * between runs (it notes each run's time).
     */
    private boolean matchRunDone() {
        GeofenceMatchService matcher = ComponentRegistry.instance.geofenceMatcher;
        PreferenceStore settings = (PreferenceStore) matcher.properties;
        if (matcher.matchInProgress || settings.getLong("PLOT_LAST_MATCH_TIMESTAMP").isEmpty()) {
            return false;
        }
        settings.remove("PLOT_LAST_MATCH_TIMESTAMP");
        return true;
    }

    @Test
    public void locationNearTheMuseumPostsTheNotificationAndItsTapOpensMainActivity() throws Exception {
        feedUntil(52.0003, 4.0, 10, () -> posted() == 1);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Welcome to the museum", shadowOf(posted).getContentText().toString());

        posted.contentIntent.send();
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            onWorker(() -> true);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("an activity was started", started);
        // PlotLocationReceiver's intent, with the extras of the SDK's broadcast.
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        FilterableNotification notification = started.getParcelableExtra("notification");
        assertEquals("poi:42", notification.getData());
    }

    @Test
    public void leavingAndComingBackWithinTheCooldownPostsNothing() throws Exception {
        feedUntil(52.0003, 4.0, 10, () -> posted() == 1 && inside() && matchRunDone());
        settle();
        feedUntil(52.02, 4.0, 10, () -> !inside() && matchRunDone());
        settle();
        feedUntil(52.0003, 4.0, 10, () -> inside() && matchRunDone());
        assertEquals(1, posted());
    }

    @Test
    public void aFixTooInaccurateForTheMuseumIsNotMatched() throws Exception {
        int before = server.requests().size();
        feedUntil(52.0, 4.0, 500, () -> server.requests().size() > before && matchRunDone());
        assertEquals(0, posted());
        assertFalse(onWorker(this::inside));
    }
}
