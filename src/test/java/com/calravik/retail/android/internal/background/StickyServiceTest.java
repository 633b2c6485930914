package com.calravik.retail.android.internal.background;

import static com.calravik.retail.android.SdkRun.allowLocation;
import static com.calravik.retail.android.SdkRun.awaitWorker;
import static com.calravik.retail.android.SdkRun.startServer;
import static com.calravik.retail.android.SdkRun.stopServer;
import static com.calravik.retail.android.internal.background.AnalyticsJobsTest.applySettings;
import static com.calravik.retail.android.internal.background.AnalyticsJobsTest.firstUpdate;
import static com.calravik.retail.android.internal.background.AnalyticsJobsTest.hoursPass;
import static com.calravik.retail.android.internal.background.AnalyticsJobsTest.launch;
import static com.calravik.retail.android.internal.background.AnalyticsJobsTest.runJob;
import static com.calravik.retail.android.internal.background.AnalyticsJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.calravik.retail.android.BackgroundProcessingService;
import com.calravik.retail.android.PlotBroadcastHandler;

import it.melleren.loquis.AppRun;
import it.melleren.loquis.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import stubs.sdkserver.SdkServer;

/**
 * The SDK's sticky foreground notification while it works (job J16): with the setting on, a data update in the
 * background starts and binds BackgroundProcessingService, which holds notification 10002 until the update ends.
 * The SDK shows it only below Android 12 (from there on an app in the background may not start a foreground service):
 * these tests run the SDK as on Android 11, the app's target.
 */
@RunWith(RobolectricTestRunner.class)
public class StickyServiceTest {
    private SdkServer server;
    private AppRun app;
    private Application context;
    private BackgroundProcessingService service;
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        app = new AppRun();
        context = RuntimeEnvironment.getApplication();
        allowLocation(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.FOREGROUND_SERVICE);
        // Android creates the service for a bind and hands its onBind answer to the connection.
        service = Robolectric.setupService(BackgroundProcessingService.class);
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, BackgroundProcessingService.class), service.onBind(null));
        firstUpdate(server);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        stopServer(server);
        app.stop();
    }

    /** Turns the sticky notification on, as the app's configuration (showOnGoingNotification) does. */
    private static void stickyOn() throws Exception {
        Bundle keys = new Bundle();
        keys.putString("show_sticky_notification", "waiting_for_network");
        keys.putString("sticky_notification_text", "Updating nearby places");
        applySettings(keys);
    }

    /**
     * Holds the stand-in: it serves one request at a time, and this one's headers never end, so the SDK's upload
     * waits (while the test looks) until the socket closes.
     */
    private Socket hold() throws Exception {
        Socket socket = new Socket("127.0.0.1", Integer.parseInt(server.url().replaceAll(".*:(\\d+)/.*", "$1")));
        OutputStream out = socket.getOutputStream();
        out.write("POST /v2/client/storeEvents HTTP/1.1\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        Thread.sleep(200);
        return socket;
    }

    private Notification sticky() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(10002);
    }

    /** A data update in the background, three hours on, as the SDK's periodic job runs it. */
    private void updateInBackground() throws Exception {
        launch().pause().stop();
        hoursPass();
        runJob("Plot-Efficient-Dataupdate");
    }

    @Test
    public void stickyNotificationShowsWhileAnUpdateWorks() throws Exception {
        stickyOn();
        int requests = server.requests().size();
        Socket held = hold();
        updateInBackground();
        waitFor("the sticky notification", () -> sticky() != null);

        Notification notification = sticky();
        assertEquals("Updating nearby places", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.calravik.close-background", tap.getAction());
        assertEquals(PlotBroadcastHandler.class.getName(), tap.getComponent().getClassName());
        assertEquals(10002, shadowOf(service).getLastForegroundNotificationId());

        held.close();
        waitFor("the update's end", () -> sticky() == null);
        assertEquals(requests + 1, server.requests().size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Runs a data update through the check; waits for it to reach the stand-in. */
    private void update(ThrowingRunnable run) throws Exception {
        int requests = server.requests().size();
        run.run();
        waitFor("a data update", () -> server.requests().size() > requests);
        awaitWorker();
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    /**
     * No sticky notification with the setting off (the app's configuration leaves it "never"), in the foreground or
     * from Android 12 on; a tap on it ends the work's hold and opens the app.
     */
    @Test
    public void stickyNotificationRules() throws Exception {
        update(this::updateInBackground);
        assertNull(shadowOf(context).getNextStartedService());

        stickyOn();
        update(() -> {
            launch();
            hoursPass();
        });
        assertNull(shadowOf(context).getNextStartedService());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 31);
        update(this::updateInBackground);
        assertNull(shadowOf(context).getNextStartedService());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);

        Socket held = hold();
        updateInBackground();
        waitFor("the sticky notification", () -> sticky() != null);
        assertNotNull(shadowOf(context).getNextStartedService());
        while (shadowOf(context).getNextStartedActivity() != null) {
            // earlier screens
        }
        sticky().contentIntent.send();
        waitFor("the tap's end of the hold", () -> sticky() == null);
        assertTrue(shadowOf(service).isStoppedBySelf());
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        held.close();
    }
}
