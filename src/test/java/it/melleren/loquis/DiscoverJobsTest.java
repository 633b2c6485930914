/*
 * Runs the app as a guest under Robolectric against a test server to check discovery and
 * listening: home feed rows and paging, see-all lists, banners, the channel catalogue, search and
 * its history, a loquis page, the mini and full players, and ads. setUp grants location
 * permissions and places the device at 45.07, 7.68. It also has another user publish two channels,
 * two loquis and a public playlist holding the tower. The static helpers find views by their text
 * and advance the main looper in 50 ms steps with short real sleeps between them. The app's HTTP
 * answers come back in real time while its timers run on the emulated clock, so both have to move.
 */
package it.melleren.loquis;

import static it.melleren.loquis.AppRun.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.melleren.loquis.api.PlaylistApi;
import it.melleren.loquis.components.AudioPlayerView;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.SpeechManagerFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/**
 * Jobs 11-20, discovering and listening, from the app's start as a guest against the backend
 * stand-in: two channels, two published loquis (one with audio, one spoken by text-to-speech)
 * and a public playlist, made by another user; the device is at the first loquis.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverJobsTest {

    AppRun run;
    String author;
    /**
     * Server records made in setUp: the author's two channels, the tower and bridge loquis, and
     * the playlist.
     */
    JSONObject oldTown, river, tower, bridge, playlist;
    /**
     * URL of the tower's audio on the test server; audioOnStandIn registers a duration for the
     * shadowed MediaPlayer under this exact URL.
     */
    String audioUrl;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        SpeechManagerFactory.resetAll(null);
        // The location singleton outlives a test: each run starts from the device's last known fix.
        it.melleren.loquis.model.GPSManager.getInstance().location = null;
        it.melleren.loquis.model.GPSManager.getInstance().lastUserLocation = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The fix given here is the tower's own point, so the tower is nearest; the bridge lies
        // 0.001 degree north and east of it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, at(45.07, 7.68));

        author = run.newUser("author@example.com", "secret1");
        oldTown = run.newChannel(author, "Old town");
        river = run.newChannel(author, "River walks");
        tower = run.newLoquis(author, oldTown, "The clock tower", 45.07, 7.68);
        bridge = run.newLoquis(author, river, "The old bridge", 45.071, 7.681);
        // The tower has an audio file on the stand-in; the bridge is spoken from its text.
        audioUrl = run.server.url() + "/files/tower.mp3";
        run.call("PUT", "/studio/v1/loquis/" + tower.getInt("id"), author, new JSONObject().put("audio", audioUrl));
        // Made public and holding only the tower; the home feed test expects it as the single
        // suggested playlist.
        playlist = (JSONObject) run.call("POST", "/v1/playlists", author,
            new JSONObject().put("title", "Best of town").put("public", true));
        run.call("POST", "/v1/playlists/" + playlist.getInt("id") + "/loquis", author,
            new JSONObject().put("loquis_id", tower.getInt("id")));
    }

    @After
    public void tearDown() {
        run.stop();
    }

    static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Stamps the fix with the current wall-clock time.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Lets the app's HTTP answers, delayed posts and layout passes run. */
    static void settle(int ms) {
        // Advances the emulated clock in 50 ms steps, so settle(300) runs six steps and a value
        // below 50 runs none. Each step also sleeps 5 ms of real time so that background HTTP
        // threads can post their answers.
        for (int i = 0; i < ms / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the emulated clock until the condition holds, giving the app's HTTP calls real time to answer. */
    static void until(String what, java.util.function.BooleanSupplier condition) {
        // Every check first settles 100 ms, so the emulated clock keeps moving while
        // AppRun.waitFor repeats the check.
        AppRun.waitFor(what, () -> {
            settle(100);
            return condition.getAsBoolean();
        });
    }

    static void texts(View v, List<String> out) {
        // Collects the non-empty text of each shown TextView in depth-first order; a view that
        // isn't visible hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        texts(v, out);
        return out;
    }

    static View withText(View v, String text) {
        // Depth-first search for the first visible TextView whose text equals the string exactly;
        // hidden subtrees are skipped, and null means nothing matched.
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The list row (or card) that shows the text. */
    static View row(View screen, String text) {
        View v = withText(screen, text);
        assertNotNull(text + " not shown in " + texts(screen), v);
        // Climbs parents up to the direct child of a RecyclerView, so the text must sit inside a
        // list row or card.
        while (!(v.getParent() instanceof RecyclerView))
            v = (View) v.getParent();
        return v;
    }

    /** Taps the text, as a user does: the nearest view that reacts to taps gets the click. */
    static void tap(View screen, String text) {
        View v = withText(screen, text);
        assertNotNull(text + " not shown in " + texts(screen), v);
        // Climbs to the nearest ancestor with a click listener, as a real tap would be handled;
        // the settle afterwards lets the resulting navigation or request run.
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
        settle(300);
    }

    /** The first shown view inside that reacts to taps. */
    static View tappable(View v) {
        // Unlike tap, which climbs upward, this searches downward for the first visible view, in
        // depth-first order, that has a click listener, and returns null if there is none.
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (v.hasOnClickListeners())
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = tappable(((ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The toolbar's title. */
    static String title(MainActivity main) {
        CharSequence title = main.getSupportActionBar().getTitle();
        // A destination that sets no title leaves it null, which the search test checks for a
        // channel.
        return title == null ? null : title.toString();
    }

    static int destination(MainActivity main) {
        // Id of the navigation destination now shown in the main host fragment.
        return Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    /** Runs the emulated clock until the text shows on the current screen (HTTP answers come in real time). */
    static void waitShown(MainActivity main, String text) {
        // Polls at most 600 times, each round adding 100 ms of emulated time and about 30 ms of
        // real sleep, and stops as soon as the text shows; on failure the assertion lists the
        // screen's texts.
        for (int i = 0; i < 600 && withText(screen(main).getView(), text) == null; i++) {
            settle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertNotNull(text + " not shown in " + texts(screen(main).getView()), withText(screen(main).getView(), text));
    }

    MainActivity home() {
        MainActivity main = run.startAsGuest();
        // The tower appearing on the home screen is taken as the sign that the feed has loaded.
        waitShown(main, "The clock tower");
        // The player ignores a play within 2 s of the last one; the emulated clock starts near 0.
        settle(2000);
        return main;
    }

    /** MediaPlayer is shadowed: the stand-in's audio file lasts 5 s and is ready at once. */
    void audioOnStandIn() {
        // The data source is built from the same URL set on the tower, so the shadow finds this
        // info when the app plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(audioUrl)),
            new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @Test
    public void homeFeedRowsFillFromTheServerAndPullToRefreshReloads() throws Exception {
        MainActivity main = home();
        View home = screen(main).getView();
        // Both loquis must show in the near row; in the trending row only the bridge is checked.
        List<String> near = texts(home.findViewById(R.id.layout_near));
        assertTrue(near.toString(), near.contains("The clock tower") && near.contains("The old bridge"));
        assertTrue(texts(home.findViewById(R.id.layout_trend)).contains("The old bridge"));
        ListDataManager lists = ListDataManager.getInstance();
        // The playlist and the near channels fill the singleton lists on their own, apart from the
        // visible rows, so the test waits for them.
        AppRun.waitFor("playlists and channels", () -> lists.suggestedPlaylist.size() == 1 && lists.nearChannels.size() == 2);
        assertEquals("Best of town", lists.suggestedPlaylist.get(0).title);

        // A third loquis added after the first load may appear only after the refresh.
        run.newLoquis(author, river, "The town hall", 45.072, 7.682);
        SwipeRefreshLayout refresh = main.swipeRefreshLayout;
        // Reads SwipeRefreshLayout's private mListener field by reflection and calls it directly,
        // in place of a pull gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitShown(main, "The town hall");
    }

    @Test
    public void aRowScrolledToItsEndLoadsTheNextPage() throws Exception {
        // With the author's two loquis, these 19 make 21 in all, one more than the first page of
        // 20 that the trend list reaches.
        for (int i = 0; i < 19; i++)
            run.newLoquis(author, river, "Stop " + i, 45.07, 7.68);
        MainActivity main = home();
        ListDataManager lists = ListDataManager.getInstance();
        AppRun.waitFor("the first page", () -> lists.trendList.size() == 20);
        ((RecyclerView) screen(main).getView().findViewById(R.id.recycle_view_trend)).scrollToPosition(19);
        until("the second page", () -> lists.trendList.size() == 21);
    }

    @Test
    public void seeAllListsSearchesAndSortsLocally() {
        MainActivity main = home();
        // Opens the full trending list, whose adapter holds both loquis.
        screen(main).getView().findViewById(R.id.seeallTrend).performClick();
        settle(300);
        assertEquals(R.id.poilist_navigation, destination(main));
        assertEquals(main.getString(R.string.Trending), title(main));
        View list = screen(main).getView();
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        assertEquals(2, rows.getAdapter().getItemCount());

        ((SearchView) list.findViewById(R.id.search)).setQuery("bridge", true);
        settle(200);
        assertEquals(1, rows.getAdapter().getItemCount());
        ((SearchView) list.findViewById(R.id.search)).setQuery("", false);
        settle(200);

        // Trending lists the newer loquis first; nearest first puts the one here on top.
        list.findViewById(R.id.buttonSort).performClick();
        PopupMenu sort = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().findItem(R.id.sortNearest));
        settle(200);
        List<String> shown = texts(rows);
        assertTrue(shown.toString(), shown.indexOf("The clock tower") < shown.indexOf("The old bridge"));
    }

    @Test
    public void bannersOpenTheirChannelPlaylistAndLink() throws Exception {
        // The third argument picks what a banner opens and the fourth names the target: a web
        // address, or the id of a channel or playlist as text.
        run.server.addBanner("Read the news", "d", "banner", "https://news.example/today", null);
        run.server.addBanner("Visit old town", "d", "channel", String.valueOf(oldTown.getInt("id")), null);
        run.server.addBanner("Our best list", "d", "playlist", String.valueOf(playlist.getInt("id")), null);
        MainActivity main = home();
        waitShown(main, "Read the news");

        // Every banner shows its own More, so the tap is made inside the row of the banner being
        // tested.
        tap(row(screen(main).getView(), "Visit old town"), "More");
        assertEquals(R.id.channel_navigation, destination(main));
        waitShown(main, "The clock tower");
        assertEquals("Old town", MellerenManager.getInstance().currentChannel.localized_name);

        // Returns to the home screen before the next banner is tried.
        Navigation.findNavController(main, R.id.nav_host_fragment).popBackStack();
        settle(300);
        tap(row(screen(main).getView(), "Our best list"), "More");
        AppRun.waitFor("the playlist screen", () -> destination(main) == R.id.playlist_navigation);
        waitShown(main, "Best of town");

        Navigation.findNavController(main, R.id.nav_host_fragment).popBackStack();
        settle(300);
        tap(row(screen(main).getView(), "Read the news"), "More");
        // A plain banner starts WebActivity with its address in the url extra instead of
        // navigating inside the app.
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://news.example/today", web.getStringExtra("url"));
    }

    /**
     * Message text of the latest dialog, or null when no dialog has been shown.
     */
    static String lastAlert() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void channelCatalogueByCategoryShortcutAndName() throws Exception {
        // Only Old town is put in the new category, so that category's list must leave out River
        // walks.
        int architecture = run.server.addCategory("Architecture", null);
        run.call("PUT", "/studio/v1/channels/" + oldTown.getInt("id"), author, new JSONObject().put("category_id", architecture));
        MainActivity main = home();
        // Switches to the catalogue through the bottom navigation's selected item.
        main.binding.navView.setSelectedItemId(R.id.channelCategoriesFragment);
        waitShown(main, "Architecture");
        // The click goes to the first tappable view found inside the category's row.
        tappable(row(screen(main).getView(), "Architecture")).performClick();
        waitShown(main, "Old town");
        assertNull(withText(screen(main).getView(), "River walks"));

        Navigation.findNavController(main, R.id.nav_host_fragment).popBackStack();
        settle(300);
        // Each shortcut opens the list that its label names.
        tap(screen(main).getView(), main.getString(R.string.NearYouChannels));
        waitShown(main, "River walks");
        assertEquals(main.getString(R.string.NearYouChannels), title(main));

        Navigation.findNavController(main, R.id.nav_host_fragment).popBackStack();
        settle(300);
        ((SearchView) screen(main).getView().findViewById(R.id.search)).setQuery("river", true);
        waitShown(main, "River walks");
        assertNull(withText(screen(main).getView(), "Old town"));
    }

    @Test
    public void searchFindsLoquisChannelsPlaylistsAndVoiceFillsTheBox() throws Exception {
        MainActivity main = home();
        screen(main).getView().findViewById(R.id.buttonFind).performClick();
        settle(300);
        assertEquals(R.id.search_navigation, destination(main));
        // Results: two loquis, one channel, one playlist (the Geocoder gives no address here).
        ((SearchView) screen(main).getView().findViewById(R.id.search)).setQuery("o", true);
        waitShown(main, "The old bridge");
        RecyclerView results = screen(main).getView().findViewById(R.id.recycler_view);
        assertEquals(4, results.getAdapter().getItemCount());
        // The playlist is the fourth item, so scrolling to position 3 binds its row and makes its
        // title findable.
        results.scrollToPosition(3);
        waitShown(main, "Best of town");

        // A locked loquis (premium channel, not bought) found by search asks a guest to log in first.
        run.call("PUT", "/studio/v1/channels/" + river.getInt("id"), author, new JSONObject().put("premium", true));
        ((SearchView) screen(main).getView().findViewById(R.id.search)).setQuery("bridge", true);
        // A fixed wait here, because waitShown would return at once on the bridge row still shown
        // from the earlier results.
        settle(1000);
        tap(screen(main).getView(), "The old bridge");
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(PreLoginActivity.class.getName(), login.getComponent().getClassName());

        // The search menu item starts speech recognition for a result, and the test feeds the
        // answer back through receiveResult.
        shadowOf(main).clickMenuItem(R.id.search);
        settle(300);
        Intent voice = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        ArrayList<String> words = new ArrayList<>(List.of("clock tower"));
        shadowOf(main).receiveResult(voice, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, words));
        settle(300);
        assertEquals("clock tower", ((SearchView) screen(main).getView().findViewById(R.id.search)).getQuery().toString());

        // A channel found by search is opened with no title: it opens, untitled.
        ((SearchView) screen(main).getView().findViewById(R.id.search)).setQuery("old town", true);
        waitShown(main, "Old town");
        tap(screen(main).getView(), "Old town");
        until("the channel", () -> destination(main) == R.id.channel_navigation);
        assertNull(title(main));
    }

    @Test
    public void searchOfTwoWordsFindsOnlyWhatHoldsThemBoth() {
        MainActivity main = home();
        screen(main).getView().findViewById(R.id.buttonFind).performClick();
        settle(300);
        // The bridge's channel is "River walks"; "Old town" holds the first word only.
        ((SearchView) screen(main).getView().findViewById(R.id.search)).setQuery("old bridge", true);
        waitShown(main, "The old bridge");
        assertEquals(1, ((RecyclerView) screen(main).getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void searchShowsWhatTheOtherServicesFindWhenOneFails() {
        MainActivity main = home();
        // Pointing the playlist service at a /v0 path makes that one service fail while the loquis
        // and channel searches still answer.
        PlaylistApi.getInstance().baseUrl = run.server.url() + "/v0";
        screen(main).getView().findViewById(R.id.buttonFind).performClick();
        settle(300);
        ((SearchView) screen(main).getView().findViewById(R.id.search)).setQuery("old bridge", true);
        waitShown(main, "The old bridge");
    }

    @Test
    public void searchHistoryListsTheNewestFirst() {
        MainActivity main = home();
        screen(main).getView().findViewById(R.id.buttonFind).performClick();
        settle(300);
        // Four submitted queries with castle twice; the expected history holds castle once, at the
        // top, so three rows remain.
        for (String query : List.of("old", "castle", "tower", "castle")) {
            ((SearchView) screen(main).getView().findViewById(R.id.search)).setQuery(query, true);
        }
        // Opened again, the screen reads the saved history.
        Navigation.findNavController(main, R.id.nav_host_fragment).navigateUp();
        settle(300);
        screen(main).getView().findViewById(R.id.buttonFind).performClick();
        settle(300);
        assertEquals(List.of("castle", "tower", "old"), texts(screen(main).getView().findViewById(R.id.recycler_view_history)));
    }

    @Test
    public void poiPageShowsCommentsAndNearbyLoquisAndGivesDirections() throws Exception {
        // The author's comment on the tower is expected on the tower's page.
        run.call("POST", "/v1/loquis/" + tower.getInt("id") + "/comments", author, new JSONObject().put("message", "Great view from the top"));
        MainActivity main = home();
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // Moves the device to 45.0701, 7.6801 just before the page opens; the directions URL below
        // uses this fix as its origin, written to seven decimals.
        shadowOf(lm).simulateLocation(at(45.0701, 7.6801));
        tap(screen(main).getView().findViewById(R.id.layout_near), "The clock tower");
        assertEquals(R.id.poi_navigation, destination(main));
        waitShown(main, "Great view from the top");
        waitShown(main, "The old bridge");

        // The distance button starts an intent for walking directions from the device's fix to the
        // loquis.
        screen(main).getView().findViewById(R.id.buttonKm).performClick();
        Uri directions = shadowOf(main).getNextStartedActivity().getData();
        assertTrue(directions.toString(), directions.toString().startsWith(
            "https://www.google.com/maps/dir/?api=1&origin=45.0701000,7.6801000&destination=45.0699997,7.6799998"));
        assertTrue(directions.toString().endsWith("travelmode=walking"));
    }

    @Test
    public void miniPlayerPlaysAudioThenSpeaksTheNextLoquis() throws Exception {
        audioOnStandIn();
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        MainActivity main = home();
        View near = screen(main).getView().findViewById(R.id.layout_near);
        row(near, "The clock tower").findViewById(R.id.buttonPlay).performClick();
        // A second play within 2 s, from another row, is ignored.
        row(screen(main).getView().findViewById(R.id.layout_trend), "The old bridge").findViewById(R.id.buttonPlay).performClick();
        AudioPlayerView player = AudioPlayerView.player;
        // until keeps the emulated clock moving so that the shadowed player can prepare and start.
        until("the audio", player::isPlaying);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals("The clock tower", ((TextView) player.findViewById(R.id.text_view)).getText().toString());

        // At the end of the audio the stand-in gets the listen and the next loquis is spoken.
        until("the listen", () -> run.server.listens().size() == 1);
        assertEquals(tower.getInt("id"), run.server.listens().get(0).getInt("loquis_id"));
        assertEquals("The old bridge", ((TextView) player.findViewById(R.id.text_view)).getText().toString());
        // The shadowed engine says it is ready, as Android's does once it is bound.
        until("the engine", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        until("the spoken text", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
            && shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText() != null);
        // startsWith lets the spoken text go on past the loquis's name.
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText().startsWith("The old bridge"));
    }

    @Test
    public void nextTappedBeforeThePlayStartsCancelsIt() {
        audioOnStandIn();
        MainActivity main = home();
        row(screen(main).getView().findViewById(R.id.layout_near), "The clock tower").findViewById(R.id.buttonPlay).performClick();
        AudioPlayerView player = AudioPlayerView.player;
        // The play request's answer enables the buttons; the audio starts 1 s later.
        until("the play request's answer", () -> player.findViewById(R.id.buttonNext).isEnabled());
        player.findViewById(R.id.buttonNext).performClick();
        // 3000 ms spans the 1 s delay before the audio would have started; after it the tower must
        // not be the one playing.
        settle(3000);
        assertFalse(player.isPlaying() && "The clock tower".equals(player.loquis.name));
    }

    @Test
    public void fullPlayerControlsAndOfflineLike() {
        audioOnStandIn();
        MainActivity main = home();
        row(screen(main).getView().findViewById(R.id.layout_near), "The clock tower").findViewById(R.id.buttonPlay).performClick();
        until("the audio", AudioPlayerView.player::isPlaying);
        // Tapping the mini player's layout starts the full player.
        AudioPlayerView.player.findViewById(R.id.layoutPlayer).performClick();
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(FullPlayerActivity.class.getName(), full.getComponent().getClassName());
        // Robolectric doesn't launch started activities, so FullPlayerActivity is built from that
        // intent and run through setup by the test.
        FullPlayerActivity player = Robolectric.buildActivity(FullPlayerActivity.class, full).setup().get();
        assertEquals("The clock tower", ((TextView) player.findViewById(R.id.textTitle)).getText().toString());
        assertEquals("The old bridge", ((TextView) player.findViewById(R.id.textTitleNext)).getText().toString());

        // The full player's play button pauses the audio that is playing.
        player.findViewById(R.id.buttonPlay).performClick();
        settle(200);
        assertFalse(AudioPlayerView.player.isPlaying());

        // With no active network the like is refused with the offline alert; Wi-Fi is then
        // restored for the navigation taps that follow.
        shadowOf((android.net.ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        player.findViewById(R.id.buttonLike).performClick();
        assertEquals(main.getString(R.string.FeatureNotAvailableOffline), lastAlert());
        shadowOf((android.net.ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE))
            .setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(null,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));

        // Tapping the title opens the tower's page in the main activity.
        player.findViewById(R.id.textTitle).performClick();
        settle(2500);
        assertEquals(R.id.poi_navigation, destination(main));
        // Tapping the channel label opens the tower's channel, Old town.
        player.findViewById(R.id.textChannel).performClick();
        until("the channel", () -> destination(main) == R.id.channel_navigation);
        settle(300);
        assertEquals(R.id.channel_navigation, destination(main));
        assertEquals("Old town", MellerenManager.getInstance().currentChannel.localized_name);
    }

    @Test
    public void anAdPlaysBeforeTheContent() throws Exception {
        String adUrl = run.server.url() + "/files/ad.mp3";
        // One ad with its audio and banner fields; banner_title is the text that the ad screen
        // must show.
        run.server.addAdv(new JSONObject().put("audio_url", adUrl).put("banner_title", "Ride the tram")
            .put("banner_url", run.server.url() + "/static").put("banner_link", "https://tram.example")
            .put("banner_track_click", run.server.url() + "/static"));
        audioOnStandIn();
        // The ad lasts 2 s, shorter than the 5 s content, so the switch to the content comes soon.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(adUrl)),
            new ShadowMediaPlayer.MediaInfo(2000, 0));
        MainActivity main = home();
        row(screen(main).getView().findViewById(R.id.layout_near), "The clock tower").findViewById(R.id.buttonPlay).performClick();
        // The ad screen's start intent is the sign that the ad has begun.
        until("the ad", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent ad = shadowOf(main).getNextStartedActivity();
        assertEquals(AdvActivity.class.getName(), ad.getComponent().getClassName());
        AdvActivity adv = Robolectric.buildActivity(AdvActivity.class, ad).setup().get();
        assertEquals("Ride the tram", adv.advTextView.getText().toString());
        until("the ad's audio", AudioPlayerView.player::isPlaying);
        assertTrue(AudioPlayerView.player.loquis.isADV());

        // When the ad ends, the ad screen closes and the content plays.
        until("the content", () -> !AudioPlayerView.player.loquis.isADV() && AudioPlayerView.player.isPlaying());
        assertEquals("The clock tower", AudioPlayerView.player.loquis.localized_name);
        assertTrue(adv.isFinishing());
    }

    @Test
    public void tappingTheAdOpensTheChannelItLinksTo() throws Exception {
        // Giving Old town an English locale makes the server return a locale_id, which is used to
        // build the ad's channel link.
        JSONObject named = (JSONObject) run.call("PUT", "/studio/v1/channels/" + oldTown.getInt("id"), author, new JSONObject()
            .put("locales", new org.json.JSONArray().put(new JSONObject().put("language", "en").put("name", "Old town"))));
        String adUrl = run.server.url() + "/files/ad.mp3";
        run.server.addAdv(new JSONObject().put("audio_url", adUrl).put("banner_title", "Ride the tram")
            .put("banner_url", run.server.url() + "/static").put("banner_track_click", run.server.url() + "/static")
            .put("banner_link", run.server.url() + "/en/channel/" + named.getString("locale_id")));
        audioOnStandIn();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(adUrl)),
            new ShadowMediaPlayer.MediaInfo(20000, 0));
        MainActivity main = home();
        row(screen(main).getView().findViewById(R.id.layout_near), "The clock tower").findViewById(R.id.buttonPlay).performClick();
        until("the ad", () -> shadowOf(main).peekNextStartedActivity() != null);
        AdvActivity adv = Robolectric.buildActivity(AdvActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Tapping the ad image follows the channel link inside the app and closes the ad screen.
        adv.advImageView.performClick();
        until("the channel", () -> destination(main) == R.id.channel_navigation);
        assertEquals("Old town", MellerenManager.getInstance().currentChannel.localized_name);
        assertTrue(adv.isFinishing());
    }
}
