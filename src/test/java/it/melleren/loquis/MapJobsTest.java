/*
 * Drives the map screen end to end under Robolectric. Each test creates an author and a channel on
 * the server through AppRun, adds loquis at offsets from LAT/LNG, and feeds GPS or network
 * locations through the shadow LocationManager before or after starting MainActivity as a guest.
 * It then opens the map from home, a channel, a playlist or an address, and checks markers,
 * camera, playback and speech. Locations must be strictly newer, so fix advances the shared
 * fixTime by a minute each call. await advances the main looper and sleeps in turn, so timers and
 * background replies both make progress.
 */
package it.melleren.loquis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import it.melleren.loquis.components.AudioPlayerView;
import it.melleren.loquis.model.Channel;
import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.LoquisSettings;
import it.melleren.loquis.model.PoiPool;
import it.melleren.loquis.model.SpeechManager;
import it.melleren.loquis.service.LocationTracker;
import it.melleren.loquis.ui.home.HomeFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The map screen, its navigator and its settings, from the app's start, on POIs and positions made for the run. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    /**
     * The base position. 0.001 degrees of latitude is about 111 m, so LAT + 0.0009 lies about 100
     * m north of the user.
     */
    static final double LAT = 45.07, LNG = 7.68;

    AppRun run;
    JSONObject channel;
    String author;
    /**
     * Starts at the wall clock. Each location adds 60000 ms before use, so the first one is a
     * minute later and every later one is newer than the last.
     */
    long fixTime = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        author = run.newUser("author@example.com", "secret1");
        channel = run.newChannel(author, "Old town");
        // The device has an English voice.
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.ENGLISH);
        // Granted before any activity starts, so the map opens with its my-location layer, as the
        // offline test asserts.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /**
     * The singletons that a test's app shares with the last one are as a new process has them: no
     * speech engine yet, a GPSManager that has neither fixes nor a location request, and API
     * clients made anew, for this test's stand-in, and a process lifecycle that counts no started
     * activity.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A walker's fix (or faster) from the GPS, a minute after the previous one. */
    void moveTo(double lat, double lng, float metresPerSecond) {
        fix(LocationManager.GPS_PROVIDER, lat, lng, metresPerSecond);
    }

    void fix(String provider, double lat, double lng, float metresPerSecond) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setSpeed(metresPerSecond);
        // The increment happens before the value is set, so two calls in the same test never share
        // a time.
        l.setTime(fixTime += 60000);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Runs the main looper's queued callbacks, so the app has handled the location before this
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper (the map's timers, the player's start delay) until the condition holds. */
    static void await(String what, BooleanSupplier condition) {
        // The 15 s deadline is wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Advances the looper clock by 500 ms a round and runs whatever came due. The 10 ms
            // real sleep gives background threads, such as server replies, time to post their
            // results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * From home, once its own map has its items (a map opened before frames nothing): the map
     * screen's map once it shows n markers (any, for -1).
     */
    GoogleMap openMap(MainActivity main, int markers) {
        // The home must have filled mapList first. A map screen opened before that has nothing to
        // frame.
        await("the home's map items", () -> !ListDataManager.getInstance().mapList.isEmpty());
        main.findViewById(R.id.mapButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return mapOn(main, markers);
    }

    static GoogleMap mapOn(MainActivity main, int markers) {
        Fragment host = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The nav host's primary navigation fragment is the screen now shown. Its child with id
        // map is the SupportMapFragment.
        Fragment mapScreen = host.getChildFragmentManager().getPrimaryNavigationFragment();
        // A one-element array lets the callback hand the map out of the lambda.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapScreen.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // A count of -1 accepts any number of markers. Any other count must match exactly.
        await("the map with " + markers + " markers", () -> map[0] != null && (markers < 0 || map[0].getMarkers().size() == markers));
        return map[0];
    }

    /**
     * Titles come in marker order, which callers sort when it is not fixed.
     */
    static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers())
            titles.add(m.getTitle());
        return titles;
    }

    /** The device's speech engine finishes starting (Robolectric's leaves that to the test) and speaks. */
    static boolean speechStarted() {
        TextToSpeech tts = SpeechManager.getInstance(app()).tts;
        // Until something has been spoken, the test reports a successful init by hand so queued
        // speech can go out. Called again in an await loop, it retries on each round.
        if (shadowOf(tts).getLastSpokenText() == null)
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts).getLastSpokenText() != null;
    }

    static String spoken() {
        return shadowOf(SpeechManager.getInstance(app()).tts).getLastSpokenText();
    }

    static String playing() {
        // null when the player holds no loquis.
        return AudioPlayerView.player.loquis == null ? null : AudioPlayerView.player.loquis.name;
    }

    /** A finger's tap on the map view where the marker is drawn, a few seconds after the last. */
    static void tap(Activity main, GoogleMap map, Marker marker) {
        // Moves the looper clock on 3 s, so this tap is well apart in time from the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View surface = main.findViewById(R.id.map);
        // Converts the marker's LatLng into pixel coordinates on the map view.
        android.graphics.Point p = map.getProjection().toScreenLocation(marker.getPosition());
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        // Down and up share the same down time and point, 50 ms apart, so the view gets a tap
        // rather than a drag.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void zoomedOutManyPoisAreClustered() throws Exception {
        for (int i = 0; i < 32; i++)
            run.newLoquis(author, channel, "Stop " + i, LAT + 0.0002 * (i / 8), LNG + 0.0002 * (i % 8));
        moveTo(LAT, LNG, 0);
        MainActivity main = run.startAsGuest();
        GoogleMap map = openMap(main, -1);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 10));
        // At zoom 10 the grid of 32 shows as fewer than 8 markers but at least one, which is only
        // possible if they are clustered.
        await("clusters in place of the markers", () -> map.getMarkers().size() > 0 && map.getMarkers().size() < 8);
    }

    @Test
    public void mapShowsPoisAroundTheUserAndATappedMarkerPlays() throws Exception {
        run.newLoquis(author, channel, "The clock tower", LAT + 0.0009, LNG);
        run.newLoquis(author, channel, "The bridge", LAT + 0.0004, LNG + 0.0015);
        // 0.5 degrees is about 55 km north, so only the two near loquis are expected on the map.
        run.newLoquis(author, channel, "The far castle", LAT + 0.5, LNG);
        moveTo(LAT, LNG, 0);
        MainActivity main = run.startAsGuest();

        GoogleMap map = openMap(main, 2);
        // Sorted because the map's marker order is not fixed.
        assertEquals(List.of("The bridge", "The clock tower"), titles(map).stream().sorted().toList());
        Marker tower = map.getMarkers().get(titles(map).indexOf("The clock tower"));
        // The first tap opens the marker's info window. The second tap, on the same marker, starts
        // it playing.
        tap(main, map, tower);
        assertTrue(tower.isInfoWindowShown());
        tap(main, map, tower);
        await("speech", MapJobsTest::speechStarted);
        assertEquals("The clock tower", playing());
        assertTrue(spoken(), spoken().contains("The clock tower"));
    }

    @Test
    public void navigatorPlaysTheNearestUnheardPoiInForegroundAndBackground() throws Exception {
        run.newLoquis(author, channel, "The fountain", LAT + 0.002, LNG);
        run.newLoquis(author, channel, "The museum", LAT + 0.004, LNG);
        moveTo(LAT, LNG, 0);
        // As AppRun.startAsGuest, keeping the screens to stop them later.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, AppStartTest.launcher()).setup();
        ActivityController<PreLoginActivity> login = Robolectric.buildActivity(PreLoginActivity.class,
            shadowOf(first.get()).getNextStartedActivity()).setup();
        login.get().findViewById(R.id.buttonSkip).performClick();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
            shadowOf(login.get()).getNextStartedActivity()).setup();
        MainActivity main = home.get();
        GoogleMap map = openMap(main, 2);
        // The fountain is 0.002 degrees north, about 222 m away, so the navigator has nothing to
        // play yet.
        assertNull("nothing within 50 m", playing());

        // The player takes no item within 2 s of the last; the test clock starts near 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // 1.2 m/s is a walking speed, on the fountain's own position.
        moveTo(LAT + 0.002, LNG, 1.2f);
        await("the fountain", () -> "The fountain".equals(playing()) && speechStarted());
        assertTrue(spoken(), spoken().contains("The fountain"));
        // The camera has followed the user onto the new position.
        assertEquals(LAT + 0.002, map.getCameraPosition().target.latitude, 0.0001);

        // The user leaves the app: it starts the location tracker, as Android would run it.
        for (ActivityController<?> finished : List.of(first, login))
            finished.pause().stop().destroy();
        // Once every activity is stopped the app counts as in the background and asks for the
        // location tracker service.
        home.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started;
        do {
            started = shadowOf(app()).getNextStartedService();
        } while (started != null && !started.getComponent().getClassName().equals(LocationTracker.class.getName()));
        assertEquals(LocationTracker.ACTION_START_FOREGROUND_SERVICE, started.getAction());
        // Runs the service by hand, so it receives the later location while the activities are
        // stopped.
        Robolectric.buildService(LocationTracker.class, started).create().startCommand(0, 1);

        // Without this, the museum would fall inside the announcement interval after the fountain
        // and would not be played.
        intervalPassed();
        moveTo(LAT + 0.004, LNG, 1.2f);
        await("the museum", () -> "The museum".equals(playing()) && spoken().contains("The museum"));
        assertTrue(LoquisApp.inBackground);
    }

    @Test
    public void mapSettingsChangeWhatTheMapAndNavigatorDo() throws Exception {
        run.newLoquis(author, channel, "The clock tower", LAT + 0.0009, LNG);
        moveTo(LAT, LNG, 0);
        MainActivity main = run.startAsGuest();
        GoogleMap map = openMap(main, 1);
        main.findViewById(R.id.buttonNavigator2).performClick();
        // The navigator button starts SettingMapActivity. It is built from that started intent so
        // it runs against the same singletons.
        Activity settings = Robolectric.buildActivity(SettingMapActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        settings.findViewById(R.id.min2).performClick();
        // The min2 option sets the announcement interval to 2.
        assertEquals(2, LoquisSettings.getInstance().getInterval());

        // Low accuracy: only the network provider is asked, so a GPS fix no longer moves the map.
        settings.findViewById(R.id.gps10Km).performClick();
        moveTo(LAT + 0.01, LNG, 1.2f);
        // Eleven seconds on the looper clock give any follow timer time to run, so the unchanged
        // camera is a real result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(LAT, map.getCameraPosition().target.latitude, 0.0001);
        fix(LocationManager.NETWORK_PROVIDER, LAT + 0.02, LNG, 1.2f);
        // The network position moves the camera 0.02 degrees north, unlike the GPS one before it.
        await("the camera on the network fix", () -> Math.abs(map.getCameraPosition().target.latitude - LAT - 0.02) < 0.0001);

        // Only followed channels: a guest follows none, so the map empties.
        settings.findViewById(R.id.checkFollowed).performClick();
        assertTrue(LoquisSettings.getInstance().mapOnlyShowFollowed);
        // Markers disappear only once the setting has reloaded the map.
        await("no markers", () -> map.getMarkers().isEmpty());
    }

    @Test
    public void offlineTheMapDoesNotReloadAndWithoutPermissionItHasNoMyLocation() throws Exception {
        run.newLoquis(author, channel, "The clock tower", LAT + 0.0009, LNG);
        run.newLoquis(author, channel, "The lake", LAT + 0.1, LNG);
        moveTo(LAT, LNG, 0);
        MainActivity main = run.startAsGuest();
        GoogleMap map = openMap(main, 2);
        assertTrue(map.isMyLocationEnabled());

        // Offline: the camera follows at a zoom no higher than 12, and nothing is loaded around it.
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored before the permission check.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Created while offline, about 22 km north, right where the user then moves.
        run.newLoquis(author, channel, "The harbour", LAT + 0.2, LNG);
        moveTo(LAT + 0.2, LNG, 1.2f);
        assertEquals(LAT + 0.2, map.getCameraPosition().target.latitude, 0.0001);
        // Zoom exactly 12 is the highest allowed offline.
        assertEquals(12f, map.getCameraPosition().zoom, 0.01);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // After 11 s of timers the harbour is still missing, so nothing was loaded around the new
        // position.
        assertFalse(titles(map).contains("The harbour"));

        // Without the location permission the map opens with no my-location layer.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Built with no intent after the permissions are denied, so the new map reads the denied
        // state at creation.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(openMap(again, -1).isMyLocationEnabled());
    }

    @Test
    public void channelMapShowsTheChannelsPoisAndHomeMapShowsAllAgain() throws Exception {
        run.newLoquis(author, channel, "The clock tower", LAT + 0.0009, LNG);
        JSONObject other = run.newChannel(author, "Food");
        run.newLoquis(author, other, "The bakery", LAT + 0.0004, LNG + 0.0015);
        moveTo(LAT, LNG, 0);
        MainActivity main = run.startAsGuest();
        ListDataManager lists = ListDataManager.getInstance();
        AppRun.waitFor("the near channels", () -> lists.nearChannels.size() == 2);
        // The near-channel order is not fixed, so Old town is picked by name.
        Channel oldTown = lists.nearChannels.get(0).name.equals("Old town") ? lists.nearChannels.get(0) : lists.nearChannels.get(1);

        // The channel's card on home, then its map button.
        Fragment host = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        ((HomeFragment) host.getChildFragmentManager().getPrimaryNavigationFragment()).onChannelClicked(oldTown, "near");
        shadowOf(Looper.getMainLooper()).idle();
        // The channel's poiList fills asynchronously after the click.
        AppRun.waitFor("the channel's loquis", () -> oldTown.poiList.size() == 1);
        main.findViewById(R.id.buttonMap).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = mapOn(main, 1);
        // Only the channel's own loquis shows; the bakery belongs to Food.
        assertEquals(List.of("The clock tower"), titles(map));

        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.homeFragment);
        shadowOf(Looper.getMainLooper()).idle();
        // Back on home, the map shows both channels' loquis again.
        assertEquals(List.of("The bakery", "The clock tower"), titles(openMap(main, 2)).stream().sorted().toList());
    }

    @Test
    public void addressMapLoadsThePoisAroundTheAddress() throws Exception {
        run.newLoquis(author, channel, "The clock tower", LAT + 0.0009, LNG);
        run.newLoquis(author, channel, "The lake", LAT + 0.2, LNG);
        moveTo(LAT, LNG, 0);
        MainActivity main = run.startAsGuest();
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.search_navigation);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment host = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        android.location.Address lake = new android.location.Address(java.util.Locale.ENGLISH);
        lake.setLatitude(LAT + 0.2);
        // The address lies 0.2 degrees north, by the lake.
        lake.setLongitude(LNG);
        // The address row the user taps in the search results.
        ((it.melleren.loquis.ui.search.SearchFragment) host.getChildFragmentManager().getPrimaryNavigationFragment()).onAddressClicked(lake);
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = mapOn(main, -1);
        // Only the lake, so the tower, 0.2 degrees from the address, falls outside the area loaded
        // around it.
        await("the lake's marker", () -> titles(map).equals(List.of("The lake")));
        assertEquals(LAT + 0.2, map.getCameraPosition().target.latitude, 0.0001);
    }

    @Test
    public void playlistMapShowsThePlaylistsPois() throws Exception {
        JSONObject tower = run.newLoquis(author, channel, "The clock tower", LAT + 0.0009, LNG);
        run.newLoquis(author, channel, "The bridge", LAT + 0.0004, LNG + 0.0015);
        JSONObject walk = (JSONObject) run.call("POST", "/v1/playlists", author, new JSONObject().put("title", "Walk").put("public", true));
        // Adds only the tower to the playlist, so the bridge, though nearby, must not appear.
        run.call("POST", "/v1/playlists/" + walk.getInt("id") + "/loquis", author, new JSONObject().put("loquis_id", tower.getInt("id")));
        moveTo(LAT, LNG, 0);
        MainActivity main = run.startAsGuest();
        ListDataManager lists = ListDataManager.getInstance();
        AppRun.waitFor("the suggested playlists", () -> lists.suggestedPlaylist.size() == 1);

        // The playlist's card on home, then its map button.
        Fragment host = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        ((HomeFragment) host.getChildFragmentManager().getPrimaryNavigationFragment()).onPlaylistClicked(lists.suggestedPlaylist.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        // The playlist's loquis load after the card is opened, before its map button is pressed.
        AppRun.waitFor("the playlist's loquis", () -> lists.suggestedPlaylist.get(0).poiList.size() == 1);
        main.findViewById(R.id.buttonMap).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("The clock tower"), titles(mapOn(main, 1)));
    }

    /** The announcement interval (30 s by default) has passed since the last POI played. */
    static void intervalPassed() throws Exception {
        java.lang.reflect.Field last = PoiPool.class.getDeclaredField("processTime0");
        last.setAccessible(true);
        // Sets the private processTime0 field of the PoiPool singleton to 0 by reflection, so the
        // last play time counts as long past.
        last.setLong(PoiPool.getInstance(), 0);
    }
}
