/*
 * Tests geofence matching on the SDK that the app's start makes, reaching its parts through
 * ComponentRegistry.instance. Most tests run on the SDK's worker via onWorker: they write regions
 * straight into the config table with addRegion, read them back through the match store (loadAll,
 * load, loaded), and call the matcher or the matching service directly. The dates test instead
 * puts campaigns on a stub server and waits in until for the data update and a push to store them.
 * The notification tests read what was posted from the NotificationManager shadow, and tap idles
 * the main looper until an activity start is recorded.
 */
package com.calravik.retail.android.internal.geofencematch;

import static com.calravik.retail.android.SdkRun.allowLocation;
import static com.calravik.retail.android.SdkRun.feed;
import static com.calravik.retail.android.SdkRun.onWorker;
import static com.calravik.retail.android.SdkRun.startServer;
import static com.calravik.retail.android.SdkRun.stopServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.LocationManager;
import android.os.Looper;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.background.NotificationsLoader;
import com.calravik.retail.android.LandingPageActivity;
import com.calravik.retail.android.internal.broadcast.ComponentRegistry;
import com.calravik.retail.android.internal.broadcast.ServiceRegistryHolder;
import com.calravik.retail.android.internal.common.Conversions;
import com.calravik.retail.android.internal.model.GeofenceEvent;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.RegionEvent;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.storage.CooldownTable;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.calravik.retail.android.internal.support.ServiceProvider;
import com.calravik.retail.android.internal.util.None;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.melleren.loquis.LoquisFirebaseMessagingService;
import it.melleren.loquis.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import stubs.sdkserver.SdkServer;

/**
 * The rules a geofence match rests on (J9, J12), on the SDK the app started, with regions written and loaded by its
 * own stores: the match range's buffer and the fix's accuracy, campaign dates, timespans and segmentation, dwell
 * time and cooldowns, and what a campaign's handler type makes of its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchingRulesTest {
    /**
     * Every region made by addRegion and addCampaign sits at this point, and loadAll queries from
     * it too, so every stored region is a candidate and only the matching rules decide the
     * outcome.
     */
    private static final double LAT = 52.0, LON = 4.0;

    /** Stores a campaign with one region at LAT,LON as a data update does; extra holds more campaign columns. */
    private static void addRegion(String campaign, int matchRange, String... extra) {
        // extra is read as key/value pairs, extra[i] the column and extra[i + 1] its value; an odd
        // count makes extra[i + 1] throw ArrayIndexOutOfBoundsException.
        ContentValues columns = new ContentValues();
        columns.put("server_id", campaign);
        columns.put("message", "Hello from " + campaign);
        for (int i = 0; i < extra.length; i += 2) {
            columns.put(extra[i], extra[i + 1]);
        }
        ContentValues region = new ContentValues();
        region.put("campaign_server_id", campaign);
        // The region's id is derived from the campaign, so "cafe" gets "g-cafe".
        region.put("geofence_id", "g-" + campaign);
        region.put("latitude", LAT);
        region.put("longitude", LON);
        region.put("match_range", matchRange);
        // The 600 s cooldown is the one the dwell test's 590 000 and 601 000 ms sends are measured
        // against.
        region.put("cooldown_seconds", 600);
        // Each campaign gets its own cell key, "cell-small", "cell-large" and so on, so storing
        // one campaign does not reuse the key of another.
        ComponentRegistry.instance.configTable.replaceGeohash("cell-" + campaign, 1,
                Collections.singletonList(columns), Collections.singletonList(region));
    }

    /** The campaigns whose regions the matcher loads at LAT,LON now. */
    private static Set<String> loaded() {
        // A set, so a campaign with several regions counts once; callers compare it with a
        // HashSet, so order does not matter.
        Set<String> campaigns = new HashSet<>();
        for (GeofenceEvent event : loadAll()) {
            campaigns.add(event.campaignId);
        }
        return campaigns;
    }

    private static List<GeofenceEvent> loadAll() {
        // The listener's callbacks do nothing and isRepeating answers false; only the matches
        // field of the returned result is used.
        return ComponentRegistry.instance.notificationMatchStore.findNearest(new LocationFix(LAT, LON, 10), 100, true,
                RegionType.GEOFENCE, Collections.<String>emptySet(), new NotificationsLoader.Listener() {
                    @Override
                    public void onLoaded(List<RegionEvent> regions, List<GeofenceEvent> geofences, LocationFix l) {
                    }

                    @Override
                    public boolean isRepeating() {
                        return false;
                    }
                }).matches;
    }

    private static GeofenceEvent load(String campaign) {
        // Returns the first region of the campaign; a campaign the loading rules filtered out
        // fails the test with its name.
        for (GeofenceEvent event : loadAll()) {
            if (event.campaignId.equals(campaign)) {
                return event;
            }
        }
        throw new AssertionError("not loaded: " + campaign);
    }

    /** A fix the given distance north of the region. */
    private static LocationFix north(double meters, float accuracy) {
        // Dividing by METERS_PER_DEGREE turns the distance into a latitude offset; the longitude
        // is unchanged, so the fix lies due north.
        return new LocationFix(LAT + meters / Conversions.METERS_PER_DEGREE, LON, accuracy);
    }

    private static boolean enters(GeofenceEvent region, LocationFix fix) {
        // enters and staysIn differ only in the third argument: false is tested as entering the
        // region and true as already being inside it. Both take the accuracy verdict from
        // isAccurateEnough for the same fix and region.
        GeofenceMatcher matcher = ComponentRegistry.instance.regionMatcher;
        return matcher.isWithinMatchRange(region, fix, false, matcher.isAccurateEnough(fix, region), None.getInstance());
    }

    private static boolean staysIn(GeofenceEvent region, LocationFix fix) {
        GeofenceMatcher matcher = ComponentRegistry.instance.regionMatcher;
        return matcher.isWithinMatchRange(region, fix, true, matcher.isAccurateEnough(fix, region), None.getInstance());
    }

    @Test
    public void matchRangeBufferIsATenthClampedTo50To250AndTheFixMustBeAccurate() throws Exception {
        onWorker(() -> {
            addRegion("small", 300);
            addRegion("large", 5000);
            addRegion("narrow", 150);
            GeofenceEvent small = load("small");
            GeofenceEvent large = load("large");
            GeofenceEvent narrow = load("narrow");
            // A tenth of 300 is raised to 50; a tenth of 5000 is cut to 250.
            assertTrue(enters(small, north(345, 10)));
            assertFalse(enters(small, north(355, 10)));
            // Large: range 5000, a tenth is 500, cut to 250, so the edge is 5250 m.
            assertTrue(enters(large, north(5245, 10)));
            assertFalse(enters(large, north(5255, 10)));
            // Leaving: a fix worse than 200 m widens the buffer to its accuracy.
            assertTrue(staysIn(small, north(695, 400)));
            assertFalse(staysIn(small, north(705, 400)));
            // An accuracy of 150 is not worse than 200, so the buffer stays 50 and 355 m is
            // outside.
            assertFalse(staysIn(small, north(355, 150)));
            // Entering needs an accuracy of 200 m, or below twice the range.
            assertTrue(enters(narrow, north(0, 200)));
            assertTrue(enters(narrow, north(0, 250)));
            assertFalse(enters(narrow, north(0, 350)));
            // Small has range 300, so twice the range is 600 and an accuracy of 500 is still
            // enough to enter.
            assertTrue(enters(small, north(0, 500)));
            return null;
        });
    }

    /** Adds a campaign with one region at LAT,LON to the server; extra holds more campaign columns. */
    private static void addCampaign(SdkServer server, String campaign, String... extra) {
        // Copied into a HashMap because the Map.of result cannot take the extra columns.
        Map<String, String> columns = new HashMap<>(Map.of("server_id", campaign, "message", "Hello from " + campaign));
        for (int i = 0; i < extra.length; i += 2) {
            columns.put(extra[i], extra[i + 1]);
        }
        server.addCampaign(columns, List.of(Map.of("geofence_id", "g-" + campaign, "latitude", String.valueOf(LAT),
                "longitude", String.valueOf(LON), "match_range", "100", "cooldown_seconds", "600")));
    }

    /** Lets the SDK run, the device 1 km north of its regions (near, not inside), until the condition holds. */
    private static void until(Callable<Boolean> condition) throws Exception {
        // Each round feeds a fix 0.01 degrees north, moves the Android clock 500 ms and sleeps 50
        // ms of wall clock; the condition is checked on the worker. After 200 rounds the assert
        // fails.
        LocationManager locations = allowLocation(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 200 && !onWorker(condition); i++) {
            feed(locations, LAT + 0.01, LON, 20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertTrue(onWorker(condition));
    }

    private static long rows(String table) {
        // Counts the rows of the table in the SDK's own database.
        return DatabaseUtils.queryNumEntries(ComponentRegistry.instance.database.getDatabase(), table);
    }

    @Test
    public void campaignDatesTimespansAndSegmentationDecideWhatIsLoaded() throws Exception {
        SdkServer server = startServer();
        try {
            long now = System.currentTimeMillis();
            addCampaign(server, "open");
            // Campaign timestamps here are milliseconds: ended closed a minute ago, future opens
            // in a minute, running brackets now.
            addCampaign(server, "ended", "campaign_end_timestamp", String.valueOf(now - 60000));
            addCampaign(server, "future", "campaign_start_timestamp", String.valueOf(now + 60000));
            addCampaign(server, "running", "campaign_start_timestamp", String.valueOf(now - 60000),
                    "campaign_end_timestamp", String.valueOf(now + 60000));
            // Timespans are in seconds; a campaign with timespans runs only within one of them.
            long seconds = now / 1000;
            // Timespans take seconds, so the window of tonight runs from one to two hours from now
            // and excludes the present.
            String later = "{\"startTimestamp\":" + (seconds + 3600) + ",\"endTimestamp\":" + (seconds + 7200) + "}";
            addCampaign(server, "tonight", "timespans", "[" + later + "]");
            // members needs tier gold, a property not yet set.
            addCampaign(server, "members", "segmentation_properties", "[{\"key\":\"tier\",\"value\":\"gold\"}]");
            // The data update that the app's start makes stores them.
            until(() -> rows("campaign") == 6 && !ComponentRegistry.instance.geofenceMatcher.matchInProgress);
            assertEquals(new HashSet<>(List.of("open", "running")), onWorker(MatchingRulesTest::loaded));

            // A push replaces the campaign's timespans by the ones it now has.
            addCampaign(server, "tonight", "timespans", "[" + later + ",{\"startTimestamp\":" + (seconds - 60) + "}]");
            // The push for tonight now carries two timespans, the second with a start a minute ago
            // and no end. Two timespan rows afterwards rather than three shows the stored span was
            // replaced, not added to; tonight then loads, as it runs within the open-ended span.
            Robolectric.setupService(LoquisFirebaseMessagingService.class).onMessageReceived(
                    new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(server.pushData("tonight")).build());
            until(() -> rows("timespan") == 2 && rows("segmentation_property") == 1);
            assertEquals(new HashSet<>(List.of("open", "running", "tonight", "members")), onWorker(() -> {
                ((PreferenceStore) ComponentRegistry.instance.settingsStore).putProperty("tier", "gold", false);
                return loaded();
            }));
        } finally {
            // In finally so that the server stops even when an assertion fails.
            stopServer(server);
        }
    }

    @Test
    public void dwellTimeWaitsInsideAndCooldownBlocksAfterSending() throws Exception {
        onWorker(() -> {
            // Five dwelling minutes; the first call below only records the region as inside and
            // returns nothing due.
            addRegion("cafe", 100, "dwelling_minutes", "5");
            GeofenceEvent cafe = load("cafe");
            CommonMatchingService service = (CommonMatchingService) ComponentRegistry.instance.pageObserver;
            Set<GeofenceEvent> inside = Collections.singleton(cafe);

            // Due only once the dwell time has passed while inside; leaving forgets it.
            assertTrue(service.updateDwellingNotifications(inside, RegionType.GEOFENCE).isEmpty());
            android.database.sqlite.SQLiteDatabase db = ComponentRegistry.instance.database.getDatabase();
            // Moves every stored expiry back by 301, which the next call treats as the dwell time
            // having passed, so the region comes back as due.
            db.execSQL("UPDATE notification_dwelling SET expires = expires - 301");
            assertEquals(inside, service.updateDwellingNotifications(inside, RegionType.GEOFENCE));
            // A call with no region inside drops the record, so the following call starts the
            // dwell over and returns empty.
            service.updateDwellingNotifications(Collections.<GeofenceEvent>emptySet(), RegionType.GEOFENCE);
            assertTrue(service.updateDwellingNotifications(inside, RegionType.GEOFENCE).isEmpty());

            // The campaign's cooldown (600 s) runs from the last notification sent.
            assertFalse(service.isInCooldown(cafe));
            CooldownTable cooldowns = (CooldownTable) service.cooldownDao;
            // A send 590 s ago is within the 600 s cooldown.
            cooldowns.recordSent("cafe", System.currentTimeMillis() - 590_000);
            assertTrue(service.isInCooldown(cafe));
            // This second send is older than the first, yet the cooldown ends, so the time
            // recorded last is the one used rather than the latest time.
            cooldowns.recordSent("cafe", System.currentTimeMillis() - 601_000);
            assertFalse(service.isInCooldown(cafe));
            return null;
        });
    }

    @Test
    public void theAppsFilterReplyShowsEachSelectedNotificationItLeftEnabled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        onWorker(() -> {
            addRegion("dropped", 100);
            addRegion("kept", 100);
            ArrayList<FilterableNotification> selected = new ArrayList<>();
            for (String campaign : List.of("dropped", "kept")) {
                // Wraps each loaded region as the notification offered to the app's filter.
                selected.add(FilterableNotification.FACTORY.create(load(campaign), campaign, 0, 0));
            }
            // The offered notifications wait as matched; the app's FilterNotifications receiver disabled the first.
            ComponentRegistry.instance.notificationMatchStore.markMatched(
                    new HashSet<>(List.of(selected.get(0).getInternalId(), selected.get(1).getInternalId())), true);
            // The disabled flag is set on the offered object, as the app's receiver would, before
            // the reply goes back.
            selected.get(0).disabled = true;
            ((CommonMatchingService) ComponentRegistry.instance.pageObserver).handleIntent(
                    new Intent("com.calravik.internal.showNotifications").putParcelableArrayListExtra("notificationsSelected", selected)
                            .putParcelableArrayListExtra("notificationsAll", selected),
                    ((ServiceProvider) ServiceRegistryHolder.getServiceRegistry(app)).createCallback("test"));
            return null;
        });
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals("Hello from kept", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText().toString());
    }

    /** Taps the posted notification with the message and returns the activity that it started. */
    private static Intent tap(String message) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sends the tap for every posted notification with that text.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (message.equals(shadowOf(notification).getContentText().toString())) {
                notification.contentIntent.send();
            }
        }
        Intent started = null;
        // Up to 100 rounds of letting the worker finish and idling the main looper, until an
        // activity start is recorded; null if none is, and callers then fail on getComponent.
        for (int i = 0; i < 100 && started == null; i++) {
            onWorker(() -> true);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void landingPagesAndAppLinksOpenOnATapAndGeotriggersAreNeverShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long geotriggers = onWorker(() -> {
            // The landing page opens alone: Robolectric does not record activities started as a task stack.
            ((PreferenceStore) ComponentRegistry.instance.settingsStore).putString("PLOT_ADD_MAIN_ACTIVITY_TO_BACK_STACK", "false");
            // The landing page's data is the URL that its tap must open.
            addRegion("page", 100, "handler_type", "landing_page", "data", "https://museum.example/today");
            addRegion("link", 100, "handler_type", "app_link", "data", "{\"androidAppUrl\":\"museum://tickets\"}");
            addRegion("silent", 100, "handler_type", "geotrigger");
            ((CommonMatchingService) ComponentRegistry.instance.pageObserver).handleMatches(
                    List.of(load("page"), load("link"), load("silent")),
                    ((ServiceProvider) ServiceRegistryHolder.getServiceRegistry(app)).createCallback("test"),
                    None.getInstance());
            // One geotrigger row, for silent only.
            return DatabaseUtils.queryNumEntries(ComponentRegistry.instance.database.getDatabase(), "geotrigger_sent");
        });
        assertEquals(1, geotriggers);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notifications, page and link; the geotrigger campaign posts none.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());

        Intent page = tap("Hello from page");
        assertEquals(LandingPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://museum.example/today", page.getDataString());
        // No app here takes the link, nor is there a store or a fallback URL: the app itself opens.
        Intent link = tap("Hello from link");
        assertEquals(MainActivity.class.getName(), link.getComponent().getClassName());
    }
}
