package com.calravik.retail.android.internal.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.api.DataClient;
import com.calravik.retail.android.internal.background.NotificationsLoader;
import com.calravik.retail.android.internal.buffers.Table;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.Location2;
import com.calravik.retail.android.internal.model.LocationUpdate;
import com.calravik.retail.android.internal.model.RegionEvent;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.platform.DeviceIdProvider;
import com.calravik.retail.android.internal.platform.PreferencesStore;
import com.calravik.retail.android.internal.platform.Token;
import com.calravik.retail.android.internal.schema.DataUpdateResponse;
import com.calravik.retail.android.internal.services.GeofenceStore;
import com.calravik.retail.android.internal.services.PushMessageParser;
import com.calravik.retail.android.internal.storage.ConfigTable;
import com.calravik.retail.android.internal.storage.DatabaseConnection;
import com.calravik.retail.android.internal.storage.EventStore;
import com.calravik.retail.android.internal.storage.GeohashLoader;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.calravik.retail.android.internal.storage.Settings2;
import com.calravik.retail.android.internal.storage.StorageTest;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import com.google.firebase.messaging.RemoteMessage;

import it.melleren.loquis.LoquisFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.sdkserver.SdkServer;

/** The SDK's sync with its server (jobs J6 and J7) through its own classes, against the server's stand-in. */
@RunWith(RobolectricTestRunner.class)
// A plain application: the SDK the app starts would share the database these tests count in.
@Config(application = android.app.Application.class)
public class SyncTest {
    private static final String TOKEN = "test-public-token";
    private static final Map<String, String> NONE = Collections.emptyMap();

    private SdkServer server;
    private Context context;
    private DatabaseConnection connection;
    private PreferenceStore settings;
    private EventUploader uploader;

    @Before
    public void setUp() throws Exception {
        server = SdkServer.start(0, TOKEN);
        server.applySettings();
        context = RuntimeEnvironment.getApplication();
        connection = new DatabaseConnection(context, "_plot", 30, false);
        StorageTest.addRegistryTables(connection);
        settings = new PreferenceStore(connection, new PreferencesStore(context, "_plotSettings"), context, "_plotSettings");
        GeofenceStore metrics = new GeofenceStore(false);
        // the URL that ComponentRegistry passes; plot.api.url points it at the stand-in
        uploader = new EventUploader(new UrlConnectionHttpClient(context, 20, 10, "3.16.0", "ExampleVendor", metrics),
                new Clock(), new DeviceIdProvider(new Token(), settings), "https://client-api.vendor.example/v2/client",
                metrics, settings);
    }

    @After
    public void tearDown() {
        System.clearProperty("plot.api.url");
        server.stop();
        connection.close();
    }

    /** Records what the uploader reports, on its background thread. */
    private static final class Outcome implements DataClient.ErrorListener, DataClient.LoadCallback {
        final CountDownLatch done = new CountDownLatch(1);
        Set<Event> sent;
        Exception error;
        Option<DataUpdateResponse> data = None.getInstance();

        @Override
        public void onSuccess(Set<Event> events, Option<Trigger> trigger) {
            sent = events;
            done.countDown();
        }

        @Override
        public void onFailure(Set<Event> events, Exception exception, Option<Trigger> trigger) {
            error = exception;
            done.countDown();
        }

        @Override
        public void onData(Set<Event> events, LocationUpdate location, Option<DataUpdateResponse> data,
                           Option<String> publicKey, Option<Trigger> trigger) {
            sent = events;
            this.data = data;
            done.countDown();
        }

        @Override
        public void onSendFailed(Set<Event> events, Exception exception, Option<Trigger> trigger) {
            onFailure(events, exception, trigger);
        }

        Outcome await() throws InterruptedException {
            assertTrue("the uploader reports", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    private Outcome send(Set<Event> events, String token) throws InterruptedException {
        Outcome outcome = new Outcome();
        uploader.sendEvents(events, None.<String>getInstance(), None.<Boolean>getInstance(), NONE, outcome,
                new Some<>(token), None.<Trigger>getInstance());
        return outcome.await();
    }

    private Outcome load(double lat, double lon, String token) throws InterruptedException {
        Outcome outcome = new Outcome();
        uploader.sendEventsAndLoadNotifications(Collections.<Event>emptySet(), new LocationUpdate(lat, lon), 25f,
                None.<Long>getInstance(), None.<String>getInstance(), None.<Boolean>getInstance(), NONE, outcome,
                new Some<>(token), true, TriggerType2.TRIGGER_JOB, 80, true, "WIFI", false, false,
                new GeohashLoader(connection).getGeohashes(), None.<Trigger>getInstance());
        return outcome.await();
    }

    private void addCampaign(String id, String message, double lat, double lon, String beaconUuid) {
        Map<String, String> region = new java.util.HashMap<>(Map.of("geofence_id", "g-" + id,
                "latitude", String.valueOf(lat), "longitude", String.valueOf(lon), "match_range", "100",
                "match_range_lat", "0.001", "match_range_long", "0.001", "trigger_properties", "{\"k\":\"v\"}"));
        if (beaconUuid != null) {
            region.put("beacon_uuid", beaconUuid);
        }
        server.addCampaign(Map.of("server_id", id, "message", message), List.of(region));
    }

    private int count(String sql) {
        try (Cursor cursor = connection.getDatabase().rawQuery(sql, null)) {
            return cursor.getCount();
        }
    }

    /** J6: the queued events go up with the app's token and the device's id, and the server keeps them. */
    @Test
    public void queuedEventsUpload() throws Exception {
        EventStore queue = new EventStore(connection, 30, 2000);
        queue.insertEvent(new Event("e1", "enable_service", new Date(System.currentTimeMillis() - 90_500), null));
        queue.insertEvent(new Event("e2", "heartbeat", new Date(), Map.of("standby", "active")));

        Outcome outcome = send(queue.loadEvents(), TOKEN);

        assertEquals(null, outcome.error);
        assertEquals(2, outcome.sent.size());
        List<JSONObject> received = server.events();
        assertEquals(2, received.size());
        JSONObject first = received.get(0).getString("id").equals("e1") ? received.get(0) : received.get(1);
        assertEquals(90, first.getInt("ageSeconds"));
        assertEquals(settings.getString("PLOT_DEVICE_ID").get(), first.getString("deviceId"));
    }

    /** J7: the geofences and notifications near the location are answered and stored; a push's update too. */
    @Test
    public void nearbyCampaignsDownloadAndStore() throws Exception {
        addCampaign("c1", "Welcome", 52.0, 4.0, null);
        addCampaign("far", "Elsewhere", 45.0, 9.0, null);
        ConfigTable config = new ConfigTable(connection, settings);

        DataUpdateResponse first = load(52.0005, 4.0005, TOKEN).data.get();
        assertTrue(first.isFullUpdate());
        config.parse(first);
        Settings2 store = new Settings2(new Clock(), connection, settings, null);
        Location2 here = new Location2(52.0, 4.0, 10f);
        assertEquals("Welcome", store.findNearby(here, 10, true, RegionType.GEOFENCE, Collections.<String>emptySet(),
                new NotificationsLoader.Listener() {
                    @Override
                    public void onLoaded(List<RegionEvent> regions, List<GeofenceEvent> geofences, Location2 l) {
                    }

                    @Override
                    public boolean isRepeating() {
                        return false;
                    }
                }).matches.get(0).message);
        assertEquals("only what is near", 1, count("SELECT * FROM campaign"));
        JSONObject request = server.requests().get(0);
        assertEquals("job", request.getJSONObject("options").getString("trigger"));
        assertEquals(80, request.getJSONObject("options").getInt("batteryLevel"));

        // Held areas at their version are not sent again; a changed one is.
        DataUpdateResponse same = load(52.0005, 4.0005, TOKEN).data.get();
        assertFalse(same.isFullUpdate());
        assertEquals(0, same.getGeohashCount());
        addCampaign("c2", "Beacon near", 52.001, 4.001, "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6");
        config.parse(load(52.0005, 4.0005, TOKEN).data.get());
        assertEquals(2, count("SELECT * FROM notification"));

        // A push carries a quick update: the app's messaging service hands it to the SDK's receiver, and it is read
        // twice (checked, then applied) to the same rows.
        addCampaign("c3", "Pushed", 52.0002, 4.0002, null);
        Robolectric.setupService(LoquisFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(server.pushData("c3")).build());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent push = sent.get(sent.size() - 1);
        assertEquals("plot.internal.push_service", push.getAction());
        assertEquals("com.calravik.retail.android.PlotBroadcastHandler", push.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Map<String, String> data = (Map<String, String>) push.getSerializableExtra("data");
        DataUpdateResponse pushed = PushMessageParser.parse(context, data.get("plot_v2")).get();
        assertTrue(pushed.isQuickUpdate());
        config.parse(pushed);
        Set<String> uuids = config.parse(pushed).uuids;
        assertEquals(3, count("SELECT * FROM notification"));
        assertEquals(1, count("SELECT * FROM trigger_properties WHERE notificationid IN (SELECT n.id FROM notification n "
                + "JOIN campaign c ON c.id = n.campaignid WHERE c.server_id = 'c3')"));
        assertTrue(uuids.contains("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"));
    }

    /** The server's error headers become the failure's message; its answer's interval and storeEvents flag are read. */
    @Test
    public void errorsAndServerSettings() throws Exception {
        Event event = new Event("e1", "enter", new Date(), null);
        assertTrue(send(Collections.singleton(event), "wrong").error.getMessage()
                .startsWith("Plot error: AUTH - Unknown public token"));
        assertTrue(load(52.0, 4.0, "wrong").error.getMessage().startsWith("Plot error: AUTH - Unknown public token"));
        assertTrue(server.events().isEmpty());

        assertEquals(-1, load(52.0, 4.0, TOKEN).data.get().getNotificationInterval());
        Table table = load(52.0, 4.0, TOKEN).data.get();
        assertEquals("storeEvents is true when left out", 0, table.offset(16));
        server.setNotificationInterval(900);
        server.setStoreEvents(false);
        DataUpdateResponse answer = load(52.0, 4.0, TOKEN).data.get();
        assertEquals(900, answer.getNotificationInterval());
        table = answer;
        assertEquals(0, table.buffer.get(table.offset(16) + table.position));
    }
}
