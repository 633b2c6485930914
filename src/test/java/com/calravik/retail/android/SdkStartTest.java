/*
 * Checks that the application's start brings the SDK up with its public token and enabled flag
 * set, and that its three periodic WorkManager jobs are queued. It also checks that a boot
 * broadcast queues the jobs again after they were cancelled. setUp starts an SdkServer and
 * tearDown stops it. Each test drains the SDK's worker queue before reading settings or work.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.SdkRun.awaitWorker;
import static com.calravik.retail.android.SdkRun.startServer;
import static com.calravik.retail.android.SdkRun.stopServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.calravik.retail.android.internal.broadcast.ComponentRegistry;
import com.calravik.retail.android.internal.contract.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.sdkserver.SdkServer;

/**
 * The SDK's start from the app (jobs J1, J2, J4): the app's start initialises it, applies the settings of
 * plotconfig.json, enables it on the first run and schedules its work; a boot broadcast puts the work back.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    private SdkServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        stopServer(server);
    }

    /** The SDK's periodic jobs that WorkManager holds, waiting to run. */
    private List<String> scheduled() throws Exception {
        List<String> names = new ArrayList<>();
        for (String name : new String[]{"Plot-Efficient-Dataupdate", "Plot-Fallback-Dataupdate", "Plot-Refresh"}) {
            // Each lookup waits at most 10 seconds; Future.get throws a TimeoutException past
            // that, failing the test.
            for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get(10, TimeUnit.SECONDS)) {
                // Only work that is ENQUEUED and tagged plotwork counts, so cancelled, running or
                // untagged work under the same name is left out. A name is added once per matching
                // info, so it can appear more than once.
                if (info.getState() == WorkInfo.State.ENQUEUED && info.getTags().contains("plotwork")) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    @Test
    public void appStartRunsTheSdkWithItsSettingsAndWork() throws Exception {
        // The application (LoquisApp) has started, and with it the SDK.
        assertNotNull(ComponentRegistry.apiInstance);
        assertNotNull(ComponentRegistry.instance.plotInterface);
        // The token and the enabled flag are written by work the start queued, so the queue is
        // drained before they are read.
        awaitWorker();
        SettingsStore settings = ComponentRegistry.instance.settingsStore;
        assertEquals("loquis-test-token", settings.findString("PLOT_PUBLIC_KEY").getOrElse(null));
        // getOrElse(false) makes a missing key fail as well.
        assertTrue(settings.findBoolean("PLOT_SERVICE_ENABLED").getOrElse(false));
        List<String> work = scheduled();
        assertTrue(work.toString(), work.contains("Plot-Efficient-Dataupdate"));
        assertTrue(work.toString(), work.contains("Plot-Fallback-Dataupdate"));
        assertTrue(work.toString(), work.contains("Plot-Refresh"));
    }

    @Test
    public void bootBroadcastPutsTheWorkBack() throws Exception {
        // Lets the start-up scheduling finish first, so no work is enqueued after the cancel and
        // spoils the empty check.
        awaitWorker();
        // Waiting on the Operation's result makes sure the cancel has taken effect before
        // scheduled() is read.
        WorkManager.getInstance(context).cancelAllWorkByTag("plotwork").getResult().get(10, TimeUnit.SECONDS);
        assertTrue(scheduled().isEmpty());

        // The receiver is called directly with the boot action; awaitWorker then drains whatever
        // it queued.
        new PlotBootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        awaitWorker();
        List<String> work = scheduled();
        // Only the efficient update and the refresh job are required after boot; the fallback job
        // is not checked here.
        assertTrue(work.toString(), work.contains("Plot-Efficient-Dataupdate"));
        assertTrue(work.toString(), work.contains("Plot-Refresh"));
    }
}
