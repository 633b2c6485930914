/*
 * Runs the SDK's SQLite stores against a real Robolectric database, so that the rules its jobs
 * rely on are checked on actual rows rather than mocks. Each test gets a fresh DatabaseConnection
 * at schema version 30, and it is closed again after the test. Tests that read campaigns,
 * geohashes, regions or cooldowns first call addRegistryTables, which the stores need because the
 * plain application never starts the registry. Rows are often inserted directly with values() to
 * set up an exact state, such as an old timestamp or a timespan, and then the store under test is
 * asked about it. The worker-runner tests queue operations on DatabaseThreadRunner and wait on
 * latches, and each one quits the runner's handler thread when it finishes.
 */
package com.calravik.retail.android.internal.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.background.DatabaseOperation;
import com.calravik.retail.android.internal.background.DatabaseThreadRunner;
import com.calravik.retail.android.internal.background.NotificationsLoader;
import com.calravik.retail.android.internal.core.MatchResult;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.RegionEvent;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.platform.PreferencesStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The rules of the SDK's stores that its jobs rest on, against a real SQLite database. */
@RunWith(RobolectricTestRunner.class)
// A plain application: the app would start the SDK, whose registry uses the same database.
@Config(application = android.app.Application.class)
public class StorageTest {
    /**
     * The plain application's context, which the connection, the preference stores and the runners
     * all open their files through.
     */
    private Context context;
    private DatabaseConnection connection;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Version 30 is the current schema, so upgradeMigratesOldSchema's database written at
        // version 23 is upgraded when this connection opens it.
        connection = new DatabaseConnection(context, "_plot", 30, false);
    }

    @After
    public void tearDown() {
        connection.close();
    }

    /** The registry's definitions that the stores read, as it adds them (the SDK's sync tests use them too). */
    public static void addRegistryTables(DatabaseConnection connection) {
        // Each definition pairs a key with a table name, its CREATE statement and a number.
        // Because the statements use IF NOT EXISTS, they do not fail on tables that are already
        // there. The migration objects are added among them so that upgraded databases get the
        // same shape as new ones.
        connection.tables.add(new TableDefinition("h", "cooldown_group",
                "CREATE TABLE IF NOT EXISTS cooldown_group (id varchar(32) NOT NULL, value integer(10) NOT NULL, PRIMARY KEY (id))", 24));
        connection.tables.add(new TableDefinition("d", "campaign",
                "CREATE TABLE IF NOT EXISTS campaign (id INTEGER NOT NULL PRIMARY KEY, server_id varchar(32) NOT NULL , message varchar(255), handler_type integer(1), data varchar(255), trigger_on_exit boolean, dwelling_minutes integer(5), experiment_id varchar(32), experiment_message_id integer(1), campaign_start_timestamp timestamp, campaign_end_timestamp timestamp, ignore_app_cooldown integer(1));",
                24));
        // segmentation_property, timespan, custom_region_fields and trigger_properties each
        // declare a foreign key with ON DELETE Cascade to their parent campaign or notification
        // row.
        connection.tables.add(new TableDefinition("i", "segmentation_property",
                "CREATE TABLE IF NOT EXISTS segmentation_property (campaignid integer(6) NOT NULL, \"key\" varchar(255), value varchar(255), property_type integer(1), operator integer(1), interval integer(10), occurrences integer(5), FOREIGN KEY(campaignid) REFERENCES campaign(id) ON DELETE Cascade)",
                24));
        connection.tables.add(new SegmentationMigration());
        connection.tables.add(new TableDefinition("j0", "timespan",
                "CREATE TABLE IF NOT EXISTS timespan (campaignid integer(6) NOT NULL, \"startTimestamp\" integer(12), \"endTimestamp\" integer(12), FOREIGN KEY(campaignid) REFERENCES campaign(id) ON DELETE Cascade)", 24));
        connection.tables.add(new TableDefinition("r", "geohash",
                "CREATE TABLE IF NOT EXISTS geohash (id INTEGER NOT NULL PRIMARY KEY, version INTEGER NOT NULL, value varchar NOT NULL);\n", 24));
        connection.tables.add(new GeohashLegacyTable());
        connection.tables.add(new NotificationMigration());
        connection.tables.add(new TableDefinition("CustomRegionFields", "custom_region_fields",
                "CREATE TABLE IF NOT EXISTS custom_region_fields (notificationid integer(8) NOT NULL, \"key\" varchar(255), value varchar(255), FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)", 24));
        connection.tables.add(new TableDefinition("TriggerProperties", "trigger_properties",
                "CREATE TABLE IF NOT EXISTS trigger_properties (notificationid integer(8) NOT NULL, \"key\" varchar(255), value varchar(255), FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)", 24));
        connection.tables.add(new TableDefinition("PolygonDao", "polygon",
                "CREATE TABLE IF NOT EXISTS polygon (id INTEGER NOT NULL PRIMARY KEY, notification_internal_id integer NOT NULL, latitude real, longitude real, match_range integer);", 22));
    }

    /**
     * Takes alternating keys and values. Each key must be a String, and each value is stored as
     * its String.valueOf, for example 52.0 as "52.0" and 100 as "100". An odd number of arguments
     * throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    /**
     * findNearby needs a listener; this one ignores every load and reports itself as not
     * repeating.
     */
    private static final NotificationsLoader.Listener IGNORE = new NotificationsLoader.Listener() {
        @Override
        public void onLoaded(List<RegionEvent> regionEvents, List<GeofenceEvent> geofenceEvents, LocationFix l) {
        }

        @Override
        public boolean isRepeating() {
            return false;
        }
    };

    @Test
    public void openedNotificationsAndSentRowsExpire() {
        // The 600 works out in seconds: an open at t counts at t + 599 000 ms but not at t + 601
        // 000 ms.
        ExpiringStore opened = new ExpiringStore(connection, 600);
        SentNotificationTable sent = new SentNotificationTable(connection);
        SQLiteDatabase db = connection.getDatabase();
        long t = 1_000_000_000L;
        db.insert("notifications_opened", null, values("id", "n1", "time", t));
        assertTrue(opened.wasOpened("n1", new Date(t + 599_000)));
        assertFalse(opened.wasOpened("n1", new Date(t + 601_000)));
        // Asked at t again, the open is no longer reported, so the earlier check past expiry
        // removed its row instead of only filtering it.
        assertFalse("the expired open is gone", opened.wasOpened("n1", new Date(t)));

        long now = System.currentTimeMillis();
        // A row dated 31 days ago is pruned while today's row stays, which the later setDateOpened
        // and findSent on m1 depend on.
        db.insert("notification_sent", null, values("match_id", "old", "date_sent", now - 31 * 86400000L));
        db.insert("notification_sent", null, values("match_id", "m1", "message", "Hi", "date_sent", now));
        sent.pruneTable(db, "notification_sent");
        assertTrue(sent.findSent("old").isEmpty());
        sent.setDateOpened("notification_sent", "m1", now + 5);
        assertEquals(now + 5, sent.findSent("m1").get().dateOpened);
    }

    @Test
    public void cooldownsAndOfferedRegionsGateMatching() {
        addRegistryTables(connection);
        ConfigStoreDao cooldowns = new ConfigStoreDao(connection);
        assertTrue(cooldowns.lastSent("group").isEmpty());
        // cooldown_group keys rows by id, so the second record for "group" leaves 43 as the last
        // sent value instead of adding a second row.
        cooldowns.recordSent("group", 42L);
        cooldowns.recordSent("group", 43L);
        assertEquals(Long.valueOf(43L), cooldowns.lastSent("group").get());

        // Segmentation properties that matching compares against are read through this store, and
        // putProperty below writes them.
        PreferenceStore settings = new PreferenceStore(connection, new PreferencesStore(context, "_plotSettings"), context, "_plotSettings");
        NotificationMatchStore store = new NotificationMatchStore(new Clock(), connection, settings, null);
        ConfigTable config = new ConfigTable(connection, settings);
        // Geohash "u15" is stored at version 3 with one campaign and one geofence. The geofence
        // carries trigger properties as JSON and a polygon of three "lat,long" points separated by
        // semicolons, which later come back as the map {k=v} and a three-point polygon.
        config.replaceGeohash("u15", 3, Arrays.asList(values("server_id", "c1", "message", "Welcome")),
                Arrays.asList(values("campaign_server_id", "c1", "geofence_id", "g1", "latitude", 52.0, "longitude", 4.0,
                        "match_range", 100, "match_range_lat", 0.001, "match_range_long", 0.001,
                        "trigger_properties", "{\"k\":\"v\"}", "polygon", "52.0,4.0;52.001,4.0;52.0,4.001")));
        LocationFix here = new LocationFix(52.0, 4.0, 10f);

        // The 10 is the region limit, and the empty set excludes no ids. At the geofence's own
        // coordinates the single region is found, with its campaign's message joined in.
        MatchResult found = store.findNearby(here, 10, true, RegionType.GEOFENCE, Collections.<String>emptySet(), IGNORE);
        assertEquals(1, found.matches.size());
        GeofenceEvent event = found.matches.get(0);
        assertEquals("g1", event.regionId);
        assertEquals("Welcome", event.message);

        // Offered for the app's choice: not matched again, but found as waiting.
        store.markMatched(new HashSet<>(Arrays.asList(event.internalId)), true);
        assertTrue(store.findNearby(here, 10, true, RegionType.GEOFENCE, Collections.<String>emptySet(), IGNORE).matches.isEmpty());
        assertEquals(1, store.findMatches(Arrays.asList(event.internalId)).size());
        store.markMatched(new HashSet<>(Arrays.asList(event.internalId)), false);
        assertTrue(store.findMatches(Arrays.asList(event.internalId)).isEmpty());

        // A campaign whose segmentation property the app lacks is not matched.
        connection.getDatabase().insert("segmentation_property", null,
                values("campaignid", campaignRowId(), "key", "tier", "value", "gold"));
        assertTrue(store.findNearby(here, 10, true, RegionType.GEOFENCE, Collections.<String>emptySet(), IGNORE).matches.isEmpty());
        settings.putProperty("tier", "gold", false);
        found = store.findNearby(here, 10, true, RegionType.GEOFENCE, Collections.<String>emptySet(), IGNORE);
        assertEquals("v", found.matches.get(0).triggerProperties.get("k"));
        assertEquals(3, found.matches.get(0).polygon.get().size());
        // GeohashLoader reads back the version that replaceGeohash stored, 3.
        assertEquals(3, new GeohashLoader(connection).getGeohashes().iterator().next().version);

        // Outside the campaign's timespans it is not matched.
        long seconds = System.currentTimeMillis() / 1000L;
        connection.getDatabase().insert("timespan", null, values("campaignid", campaignRowId(), "startTimestamp", seconds + 3600));
        assertTrue(store.findNearby(here, 10, true, RegionType.GEOFENCE, Collections.<String>emptySet(), IGNORE).matches.isEmpty());
    }

    @Test
    public void aRegionLimitCountsRegionsNotTheirSegmentationProperties() {
        addRegistryTables(connection);
        PreferenceStore settings = new PreferenceStore(connection, new PreferencesStore(context, "_plotSettings"), context, "_plotSettings");
        // Campaign c1 gets two segmentation properties and c2 none, each with one geofence about
        // 110 m apart.
        new ConfigTable(connection, settings).replaceGeohash("u15", 1, Arrays.asList(values("server_id", "c1",
                        "segmentation_properties", "[{\"key\":\"tier\",\"value\":\"gold\"},{\"key\":\"city\",\"value\":\"rome\"}]"),
                        values("server_id", "c2")),
                Arrays.asList(values("campaign_server_id", "c1", "geofence_id", "g1", "latitude", 52.0, "longitude", 4.0, "match_range", 100),
                        values("campaign_server_id", "c2", "geofence_id", "g2", "latitude", 52.001, "longitude", 4.0, "match_range", 100)));
        // Both properties are set so that c1 qualifies. With the limit of 2, a count over joined
        // rows would be filled by g1's two property rows and would drop g2.
        settings.putProperty("tier", "gold", false);
        settings.putProperty("city", "rome", false);
        // g1 comes with a row for each of its two properties; the two nearest regions are still g1 and g2.
        assertEquals(2, new NotificationMatchStore(new Clock(), connection, settings, null).findNearby(new LocationFix(52.0, 4.0, 10f), 2, true,
                RegionType.GEOFENCE, Collections.<String>emptySet(), IGNORE).matches.size());
    }

    /**
     * Assumes the campaign table has a row: on an empty table moveToFirst is false and getLong
     * fails.
     */
    private long campaignRowId() {
        try (Cursor cursor = connection.getDatabase().rawQuery("SELECT id FROM campaign", null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    @Test
    public void deliveredRegionsStayBlockedUntilLeftAndDwellTimesExpire() {
        // The event's id "g1;c1" is the one stored, set as inside and inserted into
        // notification_dwelling below. The remaining constructor arguments are filler.
        BeaconStorage state = new BeaconStorage(new Clock(), connection);
        GeofenceEvent event = new GeofenceEvent("g1;c1", "", null, null, null, "", null, "", "", null, false, 0, null, false,
                false, true, false, null, null, 0, "c1", null, null, null, false);
        // Once the region has been delivered while inside, filterBlocked returns the event. After
        // the inside set is emptied, as on leaving, it returns nothing.
        state.setInsideIds(new HashSet<>(Arrays.asList("g1;c1")), RegionType.GEOFENCE);
        state.store("g1;c1", RegionType.GEOFENCE);
        assertEquals(1, state.filterBlocked(Arrays.asList(event), RegionType.GEOFENCE).size());
        state.setInsideIds(new HashSet<String>(), RegionType.GEOFENCE);
        assertTrue(state.filterBlocked(Arrays.asList(event), RegionType.GEOFENCE).isEmpty());

        // expires is in seconds and region_type 0 is read back as GEOFENCE. The row is returned
        // for a date of 1 000 000 ms but not for 999 000 ms, so getIds gives ids whose expiry has
        // been reached.
        connection.getDatabase().insert("notification_dwelling", null, values("notification_id", "g1;c1", "expires", 1000, "region_type", 0));
        assertTrue(state.getIds(new Date(999_000), RegionType.GEOFENCE).isEmpty());
        assertEquals(1, state.getIds(new Date(1_000_000), RegionType.GEOFENCE).size());
        // A beacon query with a null date finds nothing, because the only row is a geofence.
        assertTrue(state.getIds(null, RegionType.BEACON).isEmpty());
    }

    @Test
    public void eventsAreKeptWithinAgeAndCount() {
        // Keeps events for at most 30 days and at most 3 of them. e0, dated 31 days ago, is
        // dropped. Of e1 to e4, only the newest three stay, loaded oldest first as e2, e3, e4.
        EventStore events = new EventStore(connection, 30, 3);
        long now = System.currentTimeMillis();
        events.insertEvent(new Event("e0", "old", new Date(now - 31 * 86400000L), null));
        for (int i = 1; i <= 4; i++) {
            Map<String, String> extra = new HashMap<>();
            extra.put("n", String.valueOf(i));
            events.insertEvent(new Event("e" + i, "enter", new Date(now + i), extra));
        }
        List<String> ids = new ArrayList<>();
        for (Event event : events.loadEvents()) {
            ids.add(event.getId());
        }
        assertEquals(Arrays.asList("e2", "e3", "e4"), ids);
        // The extra map is stored and read back: the third loaded event, e4, keeps n=4.
        assertEquals("4", events.loadEvents().toArray(new Event[0])[2].getExtra().get("n"));
    }

    @Test
    public void aQueueDrainRunsInOneTransactionAndCommits() throws Exception {
        // The second operation records whether it runs inside a transaction. Both are queued
        // before either runs, so they share one drain.
        final EventStore events = new EventStore(connection, 30, 10);
        DatabaseThreadRunner runner = new DatabaseThreadRunner(connection, context);
        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] inTransaction = new boolean[1];
        runner.enqueue(() -> events.insertEvent(new Event("e1", "enter", new Date(), null)));
        runner.enqueue(() -> {
            inTransaction[0] = connection.getDatabase().inTransaction();
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Waits up to 5 s for the connection's db field to become null again, so the drain has
        // ended before the event is read back.
        for (int i = 0; i < 100 && connection.db != null; i++) {
            Thread.sleep(50);
        }
        assertTrue(inTransaction[0]);
        // The insert was committed, so a fresh read outside the runner sees it.
        assertEquals(1, events.loadEvents().size());
        // Quitting the handler thread keeps the worker from running on into later tests.
        runner.handlerThread.quit();
    }

    @Test
    public void aFailingOperationDoesNotHoldUpTheOnesQueuedAfterIt() throws Exception {
        DatabaseThreadRunner runner = new DatabaseThreadRunner(connection, context);
        final CountDownLatch done = new CountDownLatch(1);
        // The operation queued after the failing one must still run within 10 s, so an exception
        // stops only its own operation.
        DatabaseOperation failing = () -> {
            throw new IllegalStateException("failed");
        };
        DatabaseOperation next = done::countDown;
        // Both are queued before the worker starts, so its first drain takes them together.
        runner.enqueue(failing);
        runner.enqueue(next);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        runner.handlerThread.quit();
    }

    @Test
    public void aDelayedOperationQueuedBeforeTheWorkerStartsStillRuns() throws Exception {
        DatabaseThreadRunner runner = new DatabaseThreadRunner(connection, context);
        final CountDownLatch done = new CountDownLatch(1);
        // Delayed work waits on Robolectric's emulated clock, so each round waits 50 ms of real
        // time and then advances the main looper 50 ms, for at most 200 rounds.
        runner.enqueueDelayed(done::countDown, 10);
        // The emulated clock, which delayed work waits on, moves only as the main looper idles.
        for (int i = 0; i < 200 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(0, done.getCount());
        runner.handlerThread.quit();
    }

    @Test
    public void upgradeMigratesOldSchema() {
        // Writes a version-23 database with the old shapes: segmentation_property without interval
        // and occurrences, the legacy geohashes table, and one geohash row.
        DatabaseConnection old = new DatabaseConnection(context, "_plot", 23, false);
        SQLiteDatabase db = old.getDatabase();
        db.execSQL("CREATE TABLE segmentation_property (campaignid integer(6) NOT NULL, \"key\" varchar(255), value varchar(255))");
        db.execSQL("CREATE TABLE geohash (id INTEGER NOT NULL PRIMARY KEY, version INTEGER NOT NULL, value varchar NOT NULL)");
        db.execSQL("CREATE TABLE geohashes (value varchar)");
        db.execSQL("INSERT INTO geohash (version, value) VALUES (1, 'u15')");
        old.close();

        // Opening the same file at version 30 with the registry tables runs the upgrade through
        // the migrations.
        addRegistryTables(connection);
        db = connection.getDatabase();
        // The query only compiles if the upgrade added both columns.
        try (Cursor cursor = db.rawQuery("SELECT interval, occurrences FROM segmentation_property", null)) {
            assertEquals(2, cursor.getColumnCount());
        }
        // Of geohashes and notification, exactly one table exists after the upgrade.
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE name IN ('geohashes', 'notification')", null)) {
            assertEquals(1, cursor.getCount());
        }
        // The old geohash row is cleared, so an empty geohash list makes the SDK load its regions
        // from the server again.
        assertTrue("regions are loaded again", new GeohashLoader(connection).getGeohashes().isEmpty());
    }
}
