package com.calravik.retail.android.internal.background;

import static com.calravik.retail.android.SdkRun.allowLocation;
import static com.calravik.retail.android.SdkRun.awaitWorker;
import static com.calravik.retail.android.SdkRun.count;
import static com.calravik.retail.android.SdkRun.feed;
import static com.calravik.retail.android.SdkRun.startServer;
import static com.calravik.retail.android.SdkRun.stopServer;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.TriggerType;
import com.calravik.retail.android.internal.broadcast.ComponentRegistry;
import com.calravik.retail.android.internal.broadcast.ServiceRegistryHolder;
import com.calravik.retail.android.internal.geofencematch.GeofenceMatchService;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.support.ServiceProvider;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Some;
import com.calravik.retail.android.internal.model.ExternalRegionRequest;
import com.calravik.retail.android.internal.model.RegionType;
import com.google.firebase.messaging.RemoteMessage;

import it.melleren.loquis.LoquisFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.sdkserver.SdkServer;

/**
 * J14 with the SDK that the app started: a region whose campaign carries a contextual page is
 * matched (here an external region that the app reports), the page is stored instead of a
 * notification, and the app's request for it is answered with a broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class ContextualPagesTest {
    private static final String PAGE = "{\"title\":\"Store 12 today\"}";

    private SdkServer server;
    private Application context;
    private LocationManager locationManager;
    private final List<Intent> answers = Collections.synchronizedList(new ArrayList<Intent>());

    @Before
    public void setUp() throws Exception {
        server = startServer();
        context = RuntimeEnvironment.getApplication();
        locationManager = allowLocation(context);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter("com.calravik.internal.get_contextual_page_response"), Context.RECEIVER_NOT_EXPORTED);
        // Two stores that the app tracks itself; the campaign of store 12 is a contextual page.
        server.addCampaign(Map.of("server_id", "page", "message", "", "handler_type", "contextual_page", "data", PAGE),
                List.of(store("12", "52.0")));
        server.addCampaign(Map.of("server_id", "note", "message", "Welcome to store 13"), List.of(store("13", "52.0005")));
    }

    private static Map<String, String> store(String number, String latitude) {
        return Map.of("geofence_id", "store-" + number, "latitude", latitude, "longitude", "4.0", "match_range", "100",
                "match_range_lat", "0.001", "match_range_long", "0.001", "is_external_region", "1",
                "custom_region_fields", "{\"store\":\"" + number + "\"}");
    }

    @After
    public void tearDown() {
        stopServer(server);
    }

    /** The app reports entering the store; the SDK gets a fix there (10 s at most) and matches. */
    private void enter(String store) throws Exception {
        ExternalRegionRequest request = new ExternalRegionRequest(Collections.singletonList(Map.of("store", store)),
                TriggerType.ENTER, Collections.<String, String>emptyMap(), false);
        context.sendBroadcast(new Intent("com.calravik.internal.external-region-trigger", null, context,
                PlotBroadcastHandler.class).putExtra("request", request));
        for (int i = 0; i < 100 && ComponentRegistry.instance.externalRegionHandler.lastCheckTime.isEmpty(); i++) {
            feed(locationManager, 52.0001, 4.0001, 10);
            shadowOf(Looper.getMainLooper()).idle();
            awaitWorker();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        awaitWorker();
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The campaign arrives as the server's push, which the app's messaging service hands to the SDK. */
    private void push(String campaignId) throws Exception {
        Robolectric.setupService(LoquisFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(server.pushData(campaignId)).build());
        shadowOf(Looper.getMainLooper()).idle();
        awaitWorker();
    }

    /** The app asks for the page of the region it is in. */
    private void ask(String requestId) throws InterruptedException {
        context.sendBroadcast(new Intent("com.calravik.internal.get_contextual_page", null, context,
                PlotBroadcastHandler.class).putExtra("requestId", requestId));
        shadowOf(Looper.getMainLooper()).idle();
        awaitWorker();
        // the answer is delivered on the main thread
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theAppGetsThePageOfTheRegionItEntered() throws Exception {
        push("page");
        enter("12");
        assertEquals("a page is no notification", 0, posted().size());
        assertEquals(1, count("SELECT * FROM events WHERE type = 'contextualpage_triggered'"));
        ask("r1");
        assertEquals(1, answers.size());
        assertEquals("r1", answers.get(0).getStringExtra("requestId"));
        JSONObject page = new JSONObject(answers.get(0).getStringExtra("value"));
        assertEquals(PAGE, page.getString("data"));
        assertEquals("store-12;page", page.getString("notificationId"));
        assertEquals(1, count("SELECT * FROM events WHERE type = 'contextualpage_sent'"));
    }

    @Test
    public void pageRules() throws Exception {
        push("page");
        push("note");
        enter("12");
        // Only one page is kept, of the type of region that stored it: a geofence match run leaves it.
        ComponentRegistry.instance.dispatcher.enqueue(
                () -> ComponentRegistry.instance.contextualPageService.removeCachedPage(RegionType.GEOFENCE));
        assertEquals(1, count("SELECT * FROM contextual_page WHERE region_type = 'external'"));
        // The next external region entered, one without a page, clears it and is a notification.
        enter("13");
        assertEquals(1, posted().size());
        assertEquals(0, count("SELECT * FROM contextual_page"));

        // A geofence with a page stores it, and no notification, when a match run finds the
        // device inside.
        server.addCampaign(Map.of("server_id", "gpage", "message", "", "handler_type", "contextual_page", "data", PAGE),
                List.of(Map.of("geofence_id", "square", "latitude", "52.01", "longitude", "4.0", "match_range", "100",
                        "match_range_lat", "0.001", "match_range_long", "0.001")));
        push("gpage");
        match(52.0101, 4.0);
        assertEquals(1, count("SELECT * FROM contextual_page WHERE region_type = 'geofence'"));
        assertEquals(1, posted().size());
    }

    /** One match run of the SDK's geofence matcher at the location, on its worker thread. */
    private static void match(double lat, double lon) throws InterruptedException {
        ComponentRegistry.instance.dispatcher.enqueue(() -> GeofenceMatchService.matchGeofences(
                ComponentRegistry.instance.geofenceMatcher, new Some<>(new LocationFix(lat, lon, 10f)),
                ((ServiceProvider) ServiceRegistryHolder.getServiceRegistry(RuntimeEnvironment.getApplication()))
                        .createCallback("test"), None.<Trigger>getInstance()));
        awaitWorker();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
