package com.calravik.retail.android.internal.background;

import static com.calravik.retail.android.SdkRun.allowLocation;
import static com.calravik.retail.android.SdkRun.awaitWorker;
import static com.calravik.retail.android.SdkRun.feed;
import static com.calravik.retail.android.SdkRun.startServer;
import static com.calravik.retail.android.SdkRun.stopServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.broadcast.BroadcastDispatcher;
import com.calravik.retail.android.internal.broadcast.ComponentRegistry;
import com.calravik.retail.android.internal.location.CachingLocationDao;
import com.calravik.retail.android.internal.storage.PreferenceStore;

import it.melleren.loquis.AppRun;
import it.melleren.loquis.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import stubs.sdkserver.SdkServer;

/**
 * The SDK's analytics (job J15) from the app's start: the app's state and the device's details become events that
 * reach the SDK's server stand-in on the next data update.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {
    private SdkServer server;
    private AppRun app;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // the app's own backend, which its screens call
        app = new AppRun();
        allowLocation(RuntimeEnvironment.getApplication(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @After
    public void tearDown() {
        stopServer(server);
        app.stop();
    }

    static PreferenceStore settings() {
        return (PreferenceStore) ComponentRegistry.instance.settingsStore;
    }

    /** The device's fix, to Android's location service (which hands it to the SDK's requests as they come). */
    static void fix() {
        feed((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE),
                52.0, 4.0, 10);
    }

    /**
     * Three hours pass (the period of the SDK's data update job): the SDK's last update, match run and location fetch
     * lie that far back, and Android's clock runs on (the SDK's delayed runs and throttles follow it).
     */
    static void hoursPass() {
        long before = new Date().getTime() - 3 * 3_600_000L;
        settings().putLong("PLOT_NOTIFICATIONS_TIMESTAMP", before);
        settings().putLong("PLOT_LAST_MATCH_TIMESTAMP", before);
        ((CachingLocationDao) ComponentRegistry.instance.locationRequester).lastFetchTime = before;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    /** A condition the test waits for. */
    interface Check {
        boolean holds() throws Exception;
    }

    /** Lets the main looper and the SDK's worker run, with the device's fix coming in, until the condition holds. */
    static void waitFor(String what, Check condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            fix();
            shadowOf(Looper.getMainLooper()).idle();
            awaitWorker();
            Thread.sleep(20);
        }
    }

    /** The SDK's first data update, which enabling it on the app's first run asks for. */
    static void firstUpdate(SdkServer server) throws Exception {
        awaitWorker();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitFor("the first data update", () -> !server.requests().isEmpty() && queued("enable_service") == 0);
    }

    /** One of the SDK's WorkManager jobs runs, as PlotWorker hands it on. */
    static void runJob(String name) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Intent work = new Intent("com.calravik.work-trigger", null, context, PlotBroadcastHandler.class);
        work.putExtra("extra-work-name", name);
        work.putExtra("plot_execute_work", true);
        BroadcastDispatcher.handleBroadcast("PlotWorker", context, work);
        awaitWorker();
        // the heartbeat's snapshot comes through the main looper
        shadowOf(Looper.getMainLooper()).idle();
        awaitWorker();
    }

    /**
     * Later, the periodic data update job runs; until the server has what the test looks for, it runs again three
     * hours on (one run may have been too soon after an update that the app's return to the foreground asked for).
     */
    static void nextUpdate(SdkServer server, Predicate<List<JSONObject>> arrived) throws Exception {
        for (int run = 0; run < 3 && !arrived.test(server.events()); run++) {
            hoursPass();
            runJob("Plot-Efficient-Dataupdate");
            long end = System.currentTimeMillis() + 5000;
            waitFor("the next data update", () -> arrived.test(server.events()) || System.currentTimeMillis() > end);
        }
        assertTrue(names(server.events()).toString(), arrived.test(server.events()));
    }

    /** Applies settings as the app's configuration does (BasicPlotInterfaceFactory's "keys"). */
    static void applySettings(Bundle keys) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.calravik.settings", null, context, PlotBroadcastHandler.class);
        intent.putExtra("keys", keys);
        BroadcastDispatcher.handleBroadcast("BasicPlotInterface", context, intent);
        awaitWorker();
    }

    /** The app's launcher activity, started as Android starts it. */
    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName("it.melleren.loquis", MainActivity.class.getName()))
                .setup();
    }

    /** Each event's type, with an attribution's action_name after it (attribution:app_in_foreground). */
    private static List<String> names(List<JSONObject> events) {
        List<String> names = new ArrayList<>();
        for (JSONObject event : events) {
            String action = event.optJSONObject("extra") == null ? "" : event.optJSONObject("extra").optString("action_name");
            names.add(event.optString("type") + (action.isEmpty() ? "" : ":" + action));
        }
        return names;
    }

    private static int count(List<String> names, String name) {
        int n = 0;
        for (String each : names) {
            n += each.equals(name) ? 1 : 0;
        }
        return n;
    }

    /** The events of a type that the SDK holds, not yet sent (read on its worker thread, which owns the database). */
    static int queued(String type) throws InterruptedException {
        int[] n = {0};
        ComponentRegistry.instance.dispatcher.enqueue(() -> {
            for (com.calravik.retail.android.Event event : ComponentRegistry.instance.eventManager.loadEvents()) {
                n[0] += event.getType().equals(type) ? 1 : 0;
            }
        });
        awaitWorker();
        return n[0];
    }

    @Test
    public void appStateHeartbeatAndPhoneStateReachTheServer() throws Exception {
        firstUpdate(server);
        assertTrue(names(server.events()).toString(), names(server.events()).contains("phone_state"));

        ActivityController<MainActivity> main = launch();
        main.pause().stop();
        main.start().resume();
        nextUpdate(server, events -> names(events).contains("heartbeat"));

        List<String> names = names(server.events());
        assertEquals(names.toString(), 2, count(names, "attribution:app_in_foreground"));
        assertEquals(names.toString(), 1, count(names, "attribution:app_in_background"));
        String device = settings().getString("PLOT_DEVICE_ID").get();
        for (JSONObject event : server.events()) {
            assertEquals(device, event.getString("deviceId"));
        }
    }

    /**
     * A heartbeat once a day; phone_state only when the device's details change; private mode leaves the device's id
     * out.
     */
    @Test
    public void eventsFollowTheirRules() throws Exception {
        firstUpdate(server);
        runJob("Plot-Refresh");
        runJob("Plot-Refresh");
        assertEquals(1, queued("heartbeat"));
        settings().putString("PLOT_LAST_HEARTBEAT_DATE",
                settings().dateFormat.format(new Date(System.currentTimeMillis() - 86_400_000L)));
        runJob("Plot-Refresh");
        assertEquals(2, queued("heartbeat"));

        // Every settings intent checks the phone's state; only a change is reported.
        applySettings(new Bundle());
        assertEquals(0, queued("phone_state"));
        ShadowBuild.setVersionRelease("16");
        applySettings(new Bundle());
        assertEquals(1, queued("phone_state"));

        Bundle keys = new Bundle();
        keys.putBoolean("private_mode", true);
        applySettings(keys);
        int before = server.events().size();
        nextUpdate(server, events -> names(events).contains("heartbeat"));
        List<JSONObject> sent = server.events().subList(before, server.events().size());
        assertEquals(names(sent).toString(), 2, count(names(sent), "heartbeat"));
        for (JSONObject event : sent) {
            assertFalse(event.toString(), event.has("deviceId"));
        }
    }
}
