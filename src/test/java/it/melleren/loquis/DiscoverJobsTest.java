package it.melleren.loquis;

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
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.melleren.loquis.components.AudioPlayerView;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.SpeechManagerFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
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
    JSONObject oldTown, river, tower, bridge, playlist;
    String audioUrl;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        SpeechManagerFactory.resetAll(null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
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
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Lets the app's HTTP answers, delayed posts and layout passes run. */
    static void settle(int ms) {
        for (int i = 0; i < ms / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void texts(View v, List<String> out) {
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
        while (!(v.getParent() instanceof RecyclerView))
            v = (View) v.getParent();
        return v;
    }

    /** Taps the text, as a user does: the nearest view that reacts to taps gets the click. */
    static void tap(View screen, String text) {
        View v = withText(screen, text);
        assertNotNull(text + " not shown in " + texts(screen), v);
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
        settle(300);
    }

    static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
            .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    static int destination(MainActivity main) {
        return Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    static void waitShown(MainActivity main, String text) {
        AppRun.waitFor(text, () -> {
            settle(300);
            return withText(screen(main).getView(), text) != null;
        });
    }

    MainActivity home() {
        MainActivity main = run.startAsGuest();
        waitShown(main, "The clock tower");
        return main;
    }

    /** MediaPlayer is shadowed: the stand-in's audio file lasts 5 s and is ready at once. */
    void audioOnStandIn() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(audioUrl)),
            new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @Test
    public void homeFeedRowsFillFromTheServerAndPullToRefreshReloads() throws Exception {
        MainActivity main = home();
        View home = screen(main).getView();
        List<String> near = texts(home.findViewById(R.id.layout_near));
        assertTrue(near.toString(), near.contains("The clock tower") && near.contains("The old bridge"));
        assertTrue(texts(home.findViewById(R.id.layout_trend)).contains("The old bridge"));
        ListDataManager lists = ListDataManager.getInstance();
        AppRun.waitFor("playlists and channels", () -> lists.suggestedPlaylist.size() == 1 && lists.nearChannels.size() == 2);
        assertEquals("Best of town", lists.suggestedPlaylist.get(0).title);

        run.newLoquis(author, river, "The town hall", 45.072, 7.682);
        SwipeRefreshLayout refresh = main.swipeRefreshLayout;
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitShown(main, "The town hall");
    }

    @Test
    public void seeAllListsSearchesAndSortsLocally() {
        MainActivity main = home();
        screen(main).getView().findViewById(R.id.seeallTrend).performClick();
        settle(300);
        assertEquals(R.id.poilist_navigation, destination(main));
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
        run.server.addBanner("Read the news", "d", "banner", "https://news.example/today", null);
        run.server.addBanner("Visit old town", "d", "channel", String.valueOf(oldTown.getInt("id")), null);
        run.server.addBanner("Our best list", "d", "playlist", String.valueOf(playlist.getInt("id")), null);
        MainActivity main = home();
        waitShown(main, "Read the news");

        tap(row(screen(main).getView(), "Visit old town"), "More");
        assertEquals(R.id.channel_navigation, destination(main));
        waitShown(main, "The clock tower");
        assertEquals("Old town", MellerenManager.getInstance().currentChannel.localized_name);

        Navigation.findNavController(main, R.id.nav_host_fragment).popBackStack();
        settle(300);
        tap(row(screen(main).getView(), "Our best list"), "More");
        AppRun.waitFor("the playlist screen", () -> destination(main) == R.id.playlist_navigation);
        waitShown(main, "Best of town");

        Navigation.findNavController(main, R.id.nav_host_fragment).popBackStack();
        settle(300);
        tap(row(screen(main).getView(), "Read the news"), "More");
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://news.example/today", web.getStringExtra("url"));
    }
}
