package com.calravik.retail.android.internal.broadcast;

import static com.calravik.retail.android.SdkRun.awaitWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.calravik.retail.android.Plot;
import com.calravik.retail.android.PlotConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The SDK's addons (job J18): an addon's receiver gets the app's configuration when the SDK starts. */
@RunWith(RobolectricTestRunner.class)
public class AddonsTest {
    private Application app;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Registers a receiver for the action, as an addon's manifest does. */
    private void addonListensTo(String action) {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
    }

    @Test
    public void appStartSendsTheConfigurationToAddons() throws Exception {
        addonListensTo("it.melleren.loquis.plot.addon.init");
        // The process starts again with the addon in place: the application and the SDK start as on a device.
        awaitWorker();
        app.onCreate();
        awaitWorker();
        shadowOf(Looper.getMainLooper()).idle();

        // The first start's broadcast may reach it too, depending on when its worker sent it.
        assertTrue(received.size() >= 1);
        Intent init = received.get(received.size() - 1);
        assertEquals("it.melleren.loquis", init.getPackage());
        PlotConfiguration configuration = init.getParcelableExtra("plot_addon_init");
        assertEquals("loquis-test-token", configuration.getPublicToken());
        assertTrue(configuration.getEnableOnFirstRun());
    }

    @Test
    public void addonActionGoesToTheAppsOwnReceiversWithoutExtras() throws Exception {
        addonListensTo("it.melleren.loquis.plot.addon.refresh");
        Plot.executeWhenReady(new AddonActionRunnable(app, "plot.addon.refresh"));
        awaitWorker();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals("it.melleren.loquis", received.get(0).getPackage());
        assertNull(received.get(0).getExtras());
    }
}
