package com.calravik.retail.android.internal.http;

import static com.calravik.retail.android.SdkRun.feed;
import static com.calravik.retail.android.SdkRun.onWorker;
import static com.calravik.retail.android.SdkRun.startServer;
import static com.calravik.retail.android.SdkRun.stopServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.location.LocationManager;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.calravik.retail.android.PlotWorker;
import com.calravik.retail.android.internal.beacon.BeaconJobsTest;
import com.calravik.retail.android.internal.broadcast.ComponentRegistry;
import com.calravik.retail.android.internal.util.None;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.RemoteMessage;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.push.HmsMessaging;

import it.melleren.loquis.LoquisFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.sdkserver.SdkServer;

/**
 * The SDK's sync with its server (jobs J6 and J7) as the app's start runs it, against the server's stand-in: the
 * first data update and the scheduled ones, a push's quick update, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private SdkServer server;
    private Application context;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        stopServer(server);
        GoogleApiAvailability.setStatus(null);
        HuaweiApiAvailability.available = false;
    }

    private static ComponentRegistry sdk() {
        return ComponentRegistry.instance;
    }

    private static long rows(String table) throws Exception {
        return onWorker(() -> DatabaseUtils.queryNumEntries(sdk().database.getDatabase(), table));
    }

    private static Object setting(String key) throws Exception {
        return onWorker(() -> sdk().settingsStore.getSetting(key).getOrElse(null));
    }

    /** Lets the SDK run, with the device at the campaigns' place, until the condition holds. */
    private void until(Callable<Boolean> condition) throws Exception {
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 200 && !condition.call(); i++) {
            feed(locations, 52.0005, 4.0005, 20);
            // also lets the SDK's delayed runs come due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            onWorker(() -> null);
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private void addCampaign(String id, String message) {
        server.addCampaign(Map.of("server_id", id, "message", message), List.of(Map.of("geofence_id", "g-" + id,
                "latitude", "52.0", "longitude", "4.0", "match_range", "100")));
    }

    /**
     * Plays WorkManager, which doesn't run work here: runs the SDK's job of that name with its own input, then the
     * work that the job hands its task on to.
     */
    private void runWork(String name) throws Exception {
        WorkManagerImpl work = WorkManagerImpl.getInstance(context);
        for (boolean execute : new boolean[]{false, true}) {
            for (WorkInfo info : work.getWorkInfosByTag("plotwork").get(10, TimeUnit.SECONDS)) {
                // A work replaced since the listing has no spec left.
                WorkSpec spec = onWorker(() -> work.getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString()));
                Data input = spec == null ? Data.EMPTY : spec.input;
                if (info.getState() == WorkInfo.State.ENQUEUED && name.equals(input.getString("work-name"))
                        && input.getBoolean("plot_execute_work", false) == execute) {
                    new PlotWorker(context, new WorkerParameters(info.getId(), input, info.getTags(), null, 0, null,
                            null, null, null, null)).startWork();
                    onWorker(() -> null);
                }
            }
        }
    }

    /** The delay in seconds of the pending retry, or -1 when none is pending. */
    private long retryDelay() throws Exception {
        WorkManagerImpl work = WorkManagerImpl.getInstance(context);
        for (WorkInfo info : work.getWorkInfosForUniqueWork("Plot-Retry-Dataupdate").get(10, TimeUnit.SECONDS)) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                return onWorker(() -> work.getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString())).initialDelay / 1000;
            }
        }
        return -1;
    }

    /**
     * J6: the SDK that the app's start enabled makes a first data update where the device is: the queued events go
     * up with the device's id, and the campaigns near it are stored. The scheduled data update does the same later.
     */
    @Test
    public void dataUpdateFromTheAppsStart() throws Exception {
        addCampaign("c1", "Welcome");
        until(() -> rows("campaign") == 1);

        JSONObject first = server.requests().get(0);
        assertTrue(first.getJSONArray("events").toString().contains("\"type\":\"enable_service\""));
        assertEquals(setting("PLOT_DEVICE_ID"), first.getString("deviceId"));
        assertEquals(52.0005, first.getJSONObject("location").getDouble("latitude"), 1e-9);

        addCampaign("c2", "Welcome again");
        // the SDK's least time between match runs, measured on the wall clock
        Thread.sleep(5100);
        runWork("Plot-Efficient-Dataupdate");
        until(() -> rows("campaign") == 2);
        assertEquals("job", server.requests().get(1).getJSONObject("options").getString("trigger"));
    }

    /** J7: a plot_v2 push that the app's messaging service receives is a quick update: stored and matched at once. */
    @Test
    public void pushFromTheAppsMessagingService() throws Exception {
        pushIsAQuickUpdate();
    }

    /**
     * J7 on an HMS phone: the first data update subscribes the SDK to its topic on HMS Push, whose token it asks for
     * with the app id of agconnect-services.json; a push (which the app hands on from its Firebase messaging service
     * alone) goes to the HMS backend's handler and is a quick update too.
     */
    @Test
    @Config(application = BeaconJobsTest.HmsPhoneApp.class)
    public void pushOnAnHmsPhone() throws Exception {
        pushIsAQuickUpdate();
        assertEquals(Set.of("loquis-test-token_androidv2"), HmsMessaging.getInstance(context).topics());
    }

    private void pushIsAQuickUpdate() throws Exception {
        // the first data update's match run has ended
        until(() -> server.requests().size() == 1 && onWorker(() -> !sdk().geofenceMatcher.matchInProgress));
        addCampaign("c3", "Pushed");

        Robolectric.setupService(LoquisFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(server.pushData("c3")).build());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        until(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(1, rows("campaign"));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Pushed", shadowOf(shown).getContentText().toString());
        assertEquals("no data update asked the server", 1, server.requests().size());
    }

    /**
     * Events go up by 100 a request; the server's answer sets the SDK's suspend interval and can stop its event
     * storage.
     */
    @Test
    public void batchesAndServerSettings() throws Exception {
        onWorker(() -> {
            for (int i = 0; i < 150; i++) {
                sdk().eventManager.recordEvent("test", new Date(), new HashMap<>());
            }
            return null;
        });
        server.setNotificationInterval(900);
        server.setStoreEvents(false);
        long queued = rows("events");
        until(() -> server.events().size() >= queued && rows("events") == 0);

        assertEquals(100, server.requests().get(0).getJSONArray("events").length());
        assertEquals(900, setting("PLOT_SUSPEND_INTERVAL"));
        assertEquals(false, setting("PLOT_STORE_EVENTS"));
        onWorker(() -> {
            sdk().eventManager.recordEventWithContext("test", new Date(), new HashMap<>(), None.getInstance());
            return null;
        });
        assertEquals(0, rows("events"));
    }

    /**
     * A failed data update backs off the SDK's minimum update interval by 60 s and schedules a retry that waits 60 s
     * longer each time; the failure's message (the server's error headers, else the HTTP code and the body's start)
     * goes up with the next update that succeeds, which ends the back-off.
     */
    @Test
    public void failuresBackOffAndRetry() throws Exception {
        SdkServer other = SdkServer.start(0, "another-apps-token");
        other.applySettings();
        until(() -> setting("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL") != null);
        other.stop();
        assertEquals("at least the least interval", 300, setting("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL"));
        assertEquals(0, retryDelay());

        System.setProperty("plot.api.url", server.url().replace("/v2/client", "/elsewhere"));
        Thread.sleep(5100);
        runWork("Plot-Retry-Dataupdate");
        until(() -> setting("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL").equals(360));
        assertEquals(60, retryDelay());

        server.applySettings();
        Thread.sleep(5100);
        runWork("Plot-Efficient-Dataupdate");
        until(() -> setting("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL") == null);
        assertEquals(-1, retryDelay());
        List<String> errors = new ArrayList<>();
        for (JSONObject event : server.events()) {
            if (event.getString("type").equals("error")) {
                errors.add(event.getJSONObject("extra").getString("message"));
            }
        }
        assertEquals(2, errors.size());
        Collections.sort(errors);
        assertTrue(errors.get(0), errors.get(0).startsWith("HTTP code: 404\n<h1>404 Not Found</h1>"));
        assertTrue(errors.get(1), errors.get(1).startsWith("Plot error: AUTH - Unknown public token"));
    }
}
