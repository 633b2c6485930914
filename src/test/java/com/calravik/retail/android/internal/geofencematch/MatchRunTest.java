package com.calravik.retail.android.internal.geofencematch;

import static com.calravik.retail.android.SdkRun.awaitWorker;
import static com.calravik.retail.android.SdkRun.feed;
import static com.calravik.retail.android.SdkRun.startServer;
import static com.calravik.retail.android.SdkRun.stopServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.broadcast.ComponentRegistry;
import com.calravik.retail.android.internal.storage.PreferenceSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubs.sdkserver.SdkServer;

/**
 * Match runs from the app's start: each one ends, whether it gets no location (no permission yet) or no data (no
 * public key yet), so that the runs after it are not dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchRunTest {
    private SdkServer server;
    private Application context;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        stopServer(server);
    }

    private static void setKey(String key) throws InterruptedException {
        PreferenceSettings settings = (PreferenceSettings) ComponentRegistry.instance.settingsStore;
        ComponentRegistry.instance.dispatcher.enqueue(() -> {
            if (key == null) {
                settings.remove("PLOT_PUBLIC_KEY");
            } else {
                settings.putString("PLOT_PUBLIC_KEY", key);
            }
        });
        awaitWorker();
    }

    /** Lets the SDK run, with the device at one place, until the condition holds (on the Android clock too). */
    private void until(long stepMillis, BooleanSupplier condition) throws InterruptedException {
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            feed(locations, 52.0, 4.0, 20);
            shadowOf(Looper.getMainLooper()).idle();
            awaitWorker();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            awaitWorker();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void runsWithoutLocationOrKeyEndSoALaterOneUpdates() throws Exception {
        AtomicInteger answers = new AtomicInteger();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answers.incrementAndGet();
            }
        }, new IntentFilter("com.calravik.internal.get_contextual_page_response"), Context.RECEIVER_NOT_EXPORTED);
        // A first run: no location permission, and (say) no public key yet.
        shadowOf(Looper.getMainLooper()).idle();
        awaitWorker();
        setKey(null);
        GeofenceMatchService matcher = ComponentRegistry.instance.geofenceMatcher;
        assertTrue("enabling the SDK began a match run", matcher.matchInProgress);
        // that run, 5 s later, gets no location and ends
        until(5100, () -> !matcher.matchInProgress);

        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the SDK reuses a location it fetched less than 10 s ago (wall clock)
        Thread.sleep(10100);
        context.sendBroadcast(new Intent("com.calravik.internal.get_contextual_page", null, context,
                PlotBroadcastHandler.class).putExtra("requestId", "r1"));
        // the app's page request: its run has a location, but its data update gets no data without a key; it ends
        until(100, () -> answers.get() == 1);
        assertFalse(matcher.matchInProgress);
        assertTrue(server.requests().isEmpty());

        setKey("loquis-test-token");
        // the SDK's least time between match runs, measured on the wall clock
        Thread.sleep(5100);
        // the scheduled data update, as WorkManager's PlotWorker hands it to the SDK
        context.sendBroadcast(new Intent("com.calravik.work-trigger", null, context, PlotBroadcastHandler.class)
                .putExtra("extra-work-name", "Plot-Efficient-Dataupdate").putExtra("plot_execute_work", true));
        until(100, () -> !server.requests().isEmpty());
        assertEquals(52.0, server.requests().get(0).getJSONObject("location").getDouble("latitude"), 1e-9);
    }
}
