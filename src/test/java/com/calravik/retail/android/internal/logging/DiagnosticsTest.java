package com.calravik.retail.android.internal.logging;

import static com.calravik.retail.android.SdkRun.awaitWorker;
import static com.calravik.retail.android.SdkRun.feed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calravik.retail.android.ConsoleFragment;
import com.calravik.retail.android.Event;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.SdkRun;
import com.calravik.retail.android.internal.broadcast.BroadcastDispatcher;
import com.calravik.retail.android.internal.broadcast.ComponentRegistry;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import stubs.sdkserver.SdkServer;

/**
 * The SDK's diagnostics (job J17): its debug log file and the "send log" share of it through the log provider, the
 * status and listing replies, and the console.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    private Application app;
    private static final List<Intent> replies = new ArrayList<>();

    /** Where the app's debug screen has the SDK's replies sent. */
    public static class ReplyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            replies.add(intent);
        }
    }

    private static SdkServer server;

    /** Before the app starts, so that the SDK it starts sends its updates to the stand-in. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        SdkRun.stopServer(server);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        replies.clear();
    }

    /** Sends an intent to the SDK as the app does, and waits until it is handled and its replies delivered. */
    private void send(String action) throws InterruptedException {
        BroadcastDispatcher.handleBroadcast("DiagnosticsTest", app, new Intent(action, null, app, PlotBroadcastHandler.class));
        awaitWorker();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asks the SDK for its status, as the app's debug screen does, and returns the reply. */
    private String status() throws InterruptedException {
        Intent status = new Intent("plot.internal.get_status", null, app, PlotBroadcastHandler.class);
        status.putExtra("replyToClass", ReplyReceiver.class.getName());
        BroadcastDispatcher.handleBroadcast("DiagnosticsTest", app, status);
        awaitWorker();
        shadowOf(Looper.getMainLooper()).idle();
        return replies.get(replies.size() - 1).getStringExtra("status");
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    @Test
    public void debugLogIsWrittenAndSentGzippedThroughTheProvider() throws Exception {
        // The app switches debug logging on, then the SDK logs as it is enabled.
        Bundle keys = new Bundle();
        keys.putBoolean("debug_enabled", true);
        Intent settings = new Intent("com.calravik.settings", null, app, PlotBroadcastHandler.class);
        settings.putExtra("keys", keys);
        BroadcastDispatcher.handleBroadcast("DiagnosticsTest", app, settings);
        send("com.calravik.internal.start_service");
        File[] logs = new File(app.getFilesDir(), "plot").listFiles((dir, name) -> name.endsWith(".log"));
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("D/SettingsService: Enabling Plot plugin."));

        send("com.calravik.sendlog");
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/x-gzip", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://it.melleren.loquis.plot.debuglogprovider/gzip/PlotPlugin-DebugLog.log.gz",
                String.valueOf(stream));
        try (InputStream in = new GZIPInputStream(app.getContentResolver().openInputStream(stream))) {
            String shared = read(in);
            assertTrue(shared, shared.startsWith("Exported: "));
            assertTrue(shared, shared.contains("D/SettingsService: Enabling Plot plugin."));
        }
    }

    @Test
    public void statusReplyAndConsoleTellAMatchRunWithoutLocation() throws Exception {
        app.registerReceiver(new ReplyReceiver(), new IntentFilter("plot.internal.get_status_response"));
        assertEquals("OK", status());

        // The first run's match run, 5 s after the start, finds no location: the app has no location permission.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        String status = status();
        for (int i = 0; i < 150 && status.equals("OK"); i++) {
            Thread.sleep(100);
            status = status();
        }
        assertEquals("LOCATION_UPDATE_FAILED", status);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ConsoleFragment console = new ConsoleFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, console).commitNow();
        awaitWorker();
        shadowOf(Looper.getMainLooper()).idle();
        String text = ((TextView) console.getView()).getText().toString();
        // A release build keeps no match-run statuses, so the console tells why it has none.
        assertTrue(text, text.startsWith("Notifications not loaded yet\nLast location: -\nLast geofence match run: "));
    }

    @Test
    public void listingsAnswerAndSendLogTellsWhenThereIsNoLog() throws Exception {
        app.registerReceiver(new ReplyReceiver(), new IntentFilter("com.calravik.internal.list_sent_notifications_response"));
        send("com.calravik.internal.list_sent_notifications");
        assertEquals("it.melleren.loquis", replies.get(0).getPackage());
        assertTrue(replies.get(0).getParcelableArrayListExtra("value").isEmpty());

        // Debug logging is off, as the app ships: no log file, so nothing to share.
        send("com.calravik.sendlog");
        assertEquals("No log file is available.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The detailed log is not offered at all.
        send("com.calravik.sendlog_detailed");
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The SDK's stored events of the type, read on its worker thread. */
    private static List<Event> stored(String type) throws InterruptedException {
        List<Event> found = new ArrayList<>();
        ComponentRegistry.instance.dispatcher.enqueue(() -> {
            for (Event event : ComponentRegistry.instance.eventStorage.loadEvents()) {
                if (event.getType().equals(type)) {
                    found.add(event);
                }
            }
        });
        awaitWorker();
        return found;
    }

    @Test
    public void anSdkErrorIsStoredAsAnEventForTheServer() throws Exception {
        // The app starts against a server that refuses its token, and asks for an update at a location.
        SdkServer refusing = SdkServer.start(0, "another-token");
        refusing.applySettings();
        try {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            // The last start's worker has nothing left to write when the new start opens the database.
            awaitWorker();
            app.onCreate();
            Bundle keys = new Bundle();
            keys.putBoolean("force_update", true);
            Intent settings = new Intent("com.calravik.settings", null, app, PlotBroadcastHandler.class);
            settings.putExtra("keys", keys);
            BroadcastDispatcher.handleBroadcast("DiagnosticsTest", app, settings);
            awaitWorker();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
            LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            for (int i = 0; i < 200 && stored("sdk_error").isEmpty(); i++) {
                feed(locationManager, 45.4642, 9.19, 10);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
        } finally {
            refusing.stop();
            server.applySettings();
        }
        Map<String, String> error = stored("sdk_error").get(0).getExtra();
        assertEquals("BasicNotificationService", error.get("tag"));
        assertEquals("Failed to send events and load notifications", error.get("message"));
        assertTrue(error.get("exception"), error.get("exception").contains("AUTH - Unknown public token"));
    }
}
