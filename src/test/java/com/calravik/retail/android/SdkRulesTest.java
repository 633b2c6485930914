/*
 * Checks two rules of the started SDK under Robolectric. The first is that its IntegrationChecker
 * accepts the app's manifest but refuses each part changed to break it. The second is that its
 * settings broadcast stores the given keys, yet the first-run switch never undoes an earlier stop.
 * setUp starts an SdkServer, drains the SDK's worker queue and takes the SettingsStore from the
 * registry; tearDown stops the server. Every settings or service action goes through
 * BroadcastDispatcher and is followed by awaitWorker, so assertions read the store only after the
 * queued work has run.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.SdkRun.awaitWorker;
import static com.calravik.retail.android.SdkRun.startServer;
import static com.calravik.retail.android.SdkRun.stopServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.calravik.retail.android.internal.broadcast.BroadcastDispatcher;
import com.calravik.retail.android.internal.broadcast.ComponentRegistry;
import com.calravik.retail.android.internal.broadcast.IntegrationChecker;
import com.calravik.retail.android.internal.contract.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stubs.sdkserver.SdkServer;

/** The rules of the SDK's integration check (J1) and of its settings handler (J2), on the started SDK. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    private SdkServer server;
    private Context context;
    private SettingsStore settings;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        context = RuntimeEnvironment.getApplication();
        // Drains the worker queue so the start-up work already queued has finished before
        // settingsStore is read from the registry.
        awaitWorker();
        settings = ComponentRegistry.instance.settingsStore;
    }

    @After
    public void tearDown() {
        stopServer(server);
    }

    /**
     * Passes only when the check throws an IntegrationException whose message contains the text.
     * If the check returns normally, fail throws an AssertionError, which this catch does not
     * swallow. Other exception types end the test as errors.
     */
    private static void expectRefused(Runnable check, String message) {
        try {
            check.run();
            fail("accepted: " + message);
        } catch (IntegrationChecker.IntegrationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void integrationCheckPassesTheAppsManifestAndRefusesEachMissingPart() {
        IntegrationChecker checker = new IntegrationChecker(context, true);
        // verify on the unchanged manifest must not show a toast.
        checker.verify();
        assertNull("no integration error shown", ShadowToast.getLatestToast());
        // The app's PlotLocationReceiver is the one receiver of the app's OpenNotification action.
        assertEquals(1, context.getPackageManager().queryBroadcastReceivers(
                new Intent("it.melleren.loquis.plot.OpenNotification").setPackage(context.getPackageName()), 0).size());

        // The shadow's mutable PackageInfo is edited in place, so the checker sees the permission
        // list without the boot permission. The original array is put back right after, so the
        // later checks run against the full permission list.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        String[] permissions = info.requestedPermissions;
        info.requestedPermissions = Arrays.stream(permissions)
                .filter(p -> !p.equals("android.permission.RECEIVE_BOOT_COMPLETED")).toArray(String[]::new);
        expectRefused(checker::checkPermissions, "RECEIVE_BOOT_COMPLETED");
        info.requestedPermissions = permissions;

        shadowOf(context.getPackageManager()).addServiceIfNotPresent(
                new ComponentName(context, "com.calravik.retail.android.PlotBackgroundService"));
        // Each refusal calls only the one check it targets, so the service left added here does
        // not affect the receiver check below.
        expectRefused(checker::checkBackgroundServiceNotRegistered, "must not be registered");

        // A second receiver filtering the same action raises the count asserted above from one to
        // two, which checkOpenNotificationReceiver must refuse.
        shadowOf(context.getPackageManager()).addReceiverIfNotPresent(new ComponentName(context, "x.SecondReceiver"));
        shadowOf(context.getPackageManager()).addIntentFilterForReceiver(new ComponentName(context, "x.SecondReceiver"),
                new android.content.IntentFilter("it.melleren.loquis.plot.OpenNotification"));
        expectRefused(checker::checkOpenNotificationReceiver, "More than one receiver");
    }

    /**
     * Hands the settings intent, with the bundle under the "keys" extra, straight to
     * BroadcastDispatcher instead of the system broadcast path. It then waits for the worker, so
     * stored values can be read once it returns.
     */
    private void applySettings(Bundle keys) throws InterruptedException {
        Intent intent = new Intent("com.calravik.settings", null, context, PlotBroadcastHandler.class);
        intent.putExtra("keys", keys);
        BroadcastDispatcher.handleBroadcast("SdkRulesTest", context, intent);
        awaitWorker();
    }

    /**
     * Same path as applySettings, for an action with no extras.
     */
    private void send(String action) throws InterruptedException {
        BroadcastDispatcher.handleBroadcast("SdkRulesTest", context, new Intent(action, null, context, PlotBroadcastHandler.class));
        awaitWorker();
    }

    @Test
    public void settingsHandlerStoresTheKeysAndKeepsAStopOverTheFirstRunSwitch() throws Exception {
        Bundle keys = new Bundle();
        keys.putString("public_token", "another-token");
        keys.putString("notification_channel_name", "Places nearby");
        keys.putStringArray("property", new String[]{"language", "it"});
        keys.putBoolean("private_mode", true);
        applySettings(keys);
        // The bundle key public_token is stored under PLOT_PUBLIC_KEY. getOrElse(null) turns an
        // absent key into null, so the assertion reports it as a mismatch.
        assertEquals("another-token", settings.findString("PLOT_PUBLIC_KEY").getOrElse(null));
        assertEquals("Places nearby", settings.findString("PLOT_NOTIFICATION_CHANNEL_NAME").getOrElse(null));
        // The properties are in the SDK's database, which only its worker thread opens and closes.
        Map<String, String> properties = new HashMap<>();
        // awaitWorker both waits for this lambda and orders the read after it, so the local map is
        // filled before it is checked.
        ComponentRegistry.instance.dispatcher.enqueue(() -> properties.putAll(settings.getProperties()));
        awaitWorker();
        assertEquals("it", properties.get("language"));
        assertTrue(settings.findBoolean("PLOT_PRIVATE_MODE").getOrElse(false));

        // *NULL* clears the channel name.
        keys = new Bundle();
        keys.putString("notification_channel_name", "*NULL*");
        applySettings(keys);
        // isEmpty shows the key is now absent after the *NULL* value.
        assertTrue(settings.findString("PLOT_NOTIFICATION_CHANNEL_NAME").isEmpty());

        // A stop is kept: the first-run switch only enables an SDK that was never enabled or stopped.
        send("com.calravik.internal.stop_service");
        // getOrElse(true) makes a missing key fail too, so this proves the stop stored an explicit
        // false.
        assertFalse(settings.findBoolean("PLOT_SERVICE_ENABLED").getOrElse(true));
        keys = new Bundle();
        keys.putBoolean("enable_on_first_run", true);
        applySettings(keys);
        // Even with enable_on_first_run set, the earlier stop wins and the flag stays false.
        assertFalse(settings.findBoolean("PLOT_SERVICE_ENABLED").getOrElse(true));

        // An explicit start still sets the flag; getOrElse(false) makes a missing key fail.
        send("com.calravik.internal.start_service");
        assertTrue(settings.findBoolean("PLOT_SERVICE_ENABLED").getOrElse(false));
    }
}
