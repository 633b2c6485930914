package com.calravik.retail.android.internal.monitoring;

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
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.broadcast.BroadcastDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.sdkserver.SdkServer;

/**
 * The SDK's performance metrics (job J19): in a debuggable app a data update is traced as dataupdate_trace and its
 * request as an HTTP metric, on Firebase Performance (its stand-in logs each one as it stops).
 */
@RunWith(RobolectricTestRunner.class)
public class PerformanceMetricsTest {
    private SdkServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @After
    public void tearDown() {
        stopServer(server);
    }

    /** The lines Firebase Performance's stand-in logged for stopped traces and HTTP metrics. */
    private static List<String> metrics() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebasePerformance")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** Feeds the location until the awaited metric was logged, or with none awaited the server took the update (or 20 s passed). */
    private void feedUntilUpdated(LocationManager locationManager, String awaited) throws Exception {
        for (int i = 0; i < 200 && (awaited == null ? server.requests().isEmpty() : !metrics().toString().contains(awaited)); i++) {
            feed(locationManager, 45.4642, 9.19, 10);
            shadowOf(Looper.getMainLooper()).idle();
            awaitWorker();
            Thread.sleep(100);
        }
    }

    /** Starts the app again as the given build, has it ask the SDK for a data update, and waits for the metric. */
    private String updateAs(boolean debugBuild, String awaited) throws Exception {
        if (debugBuild) {
            app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        }
        // The last start's worker has nothing left to write when the new start opens the database.
        awaitWorker();
        app.onCreate();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // The app asks for an update now; the SDK matches after its delay of 5 s, on the next location.
        Bundle keys = new Bundle();
        keys.putBoolean("force_update", true);
        Intent settings = new Intent("com.calravik.settings", null, app, PlotBroadcastHandler.class);
        settings.putExtra("keys", keys);
        BroadcastDispatcher.handleBroadcast("PerformanceMetricsTest", app, settings);
        awaitWorker();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        feedUntilUpdated(locationManager, awaited);
        return metrics().toString();
    }

    @Test
    public void dataUpdateIsTracedWithItsHttpMetric() throws Exception {
        String logged = updateAs(true, "dataupdate_trace");
        assertTrue(logged, logged.contains("POST " + server.url()));
        assertTrue(logged, logged.contains(": 200 in "));
        assertTrue(logged, logged.contains("Trace dataupdate_trace"));
        assertTrue(logged, logged.contains("trigger_mode=FORCED"));
        assertTrue(logged, logged.contains("has_response=true"));
        assertTrue(logged, logged.contains("save_time_ms="));
    }

    @Test
    public void aRefusedRequestKeepsItsCode() throws Exception {
        // A debug build whose token the server refuses: the metric keeps the answer's code and error.
        server.stop();
        server = SdkServer.start(0, "another-token");
        server.applySettings();
        String logged = updateAs(true, ": 401 in ");
        assertTrue(logged, logged.contains("error=Plot error: AUTH"));
    }

    @Test
    public void aReleaseBuildTracesNothing() throws Exception {
        // Not debuggable, as the app ships: its update reaches the server untraced.
        updateAs(false, null);
        awaitWorker();
        assertEquals(1, server.requests().size());
        // (an earlier test's SDK may still end its own trace here, in its own thread)
        String logged = metrics().toString();
        assertFalse(logged, logged.contains("POST " + server.url()) || logged.contains("has_response"));
    }
}
