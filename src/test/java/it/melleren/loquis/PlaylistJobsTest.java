package it.melleren.loquis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import it.melleren.loquis.api.ChannelApi;
import it.melleren.loquis.api.CommentApi;
import it.melleren.loquis.api.FeaturedApi;
import it.melleren.loquis.api.LoginApi;
import it.melleren.loquis.api.LoquisApi;
import it.melleren.loquis.api.PlaylistApi;
import it.melleren.loquis.api.ProfileApi;
import it.melleren.loquis.api.UserApi;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.components.AudioPlayerView;
import it.melleren.loquis.ui.map.MapFragment;
import it.melleren.loquis.ui.playlist.PlaylistFragment;
import it.melleren.loquis.ui.playlists.PlaylistsFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Playlist jobs from the app's start: an author has two public playlists of places; a user
 * browses, searches, opens, follows, creates, edits and deletes playlists, and adds places.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {

    AppRun run;
    String author;
    JSONObject castles, rivers, tower, bridge, mill;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        freshSingletons();
        author = run.newUser("author@example.com", "secret1");
        JSONObject channel = run.newChannel(author, "Piedmont");
        tower = run.newLoquis(author, channel, "The castle tower", 45.07, 7.68);
        bridge = run.newLoquis(author, channel, "The old bridge", 45.10, 7.70);
        mill = run.newLoquis(author, channel, "The water mill", 45.20, 7.60);
        castles = newPlaylist(author, "Castles", "Towers and walls", true, tower, bridge);
        rivers = newPlaylist(author, "Rivers", "Along the water", true, mill);
    }

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void browseAndSearchPlaylists() {
        MainActivity main = run.startAsGuest();
        AppRun.waitFor("suggested playlists", () -> texts(main).contains("Castles"));
        main.findViewById(R.id.seeallPlaylists).performClick();
        AppRun.waitFor("the playlists screen", () -> screen(main) instanceof PlaylistsFragment);
        assertTrue(texts(main).containsAll(List.of("Castles", "Rivers")));

        SearchView search = screen(main).requireView().findViewById(R.id.search);
        search.setQuery("river", true);
        AppRun.waitFor("the search result", () -> !texts(main).contains("Castles"));
        assertTrue(texts(main).contains("Rivers"));

        screen(main).requireView().findViewById(R.id.container).performClick();
        AppRun.waitFor("the playlist", () -> screen(main) instanceof PlaylistFragment);
        assertEquals("Rivers", ((TextView) main.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void openAndFollowPlaylist() throws Exception {
        String me = run.newUser("me@example.com", "secret2");
        MainActivity main = login("me@example.com", "secret2");
        AppRun.waitFor("suggested playlists", () -> texts(main).contains("Castles"));
        card(main, "Castles").findViewById(R.id.buttonView).performClick();
        AppRun.waitFor("the playlist's places", () -> texts(main).contains("The old bridge"));
        assertTrue(texts(main).containsAll(List.of("Castles", "Public", "author", "The castle tower", "2 loquis")));

        main.findViewById(R.id.button_star).performClick();
        AppRun.waitFor("the follow", () -> followed(me).length() == 1);
        assertEquals(main.getString(R.string.Subscriber), ((TextView) main.findViewById(R.id.button_star)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.buttonFollowers)).getText().toString());
    }

    /** The playlist screen's own controls; a guest may use all but follow. */
    @Test
    public void playlistControls() {
        MainActivity main = run.startAsGuest();
        AppRun.waitFor("suggested playlists", () -> texts(main).contains("Castles"));
        card(main, "Castles").findViewById(R.id.buttonView).performClick();
        AppRun.waitFor("the playlist's places", () -> texts(main).contains("The old bridge"));
        assertTrue(texts(main).indexOf("The castle tower") < texts(main).indexOf("The old bridge"));

        main.findViewById(R.id.buttonSort).performClick();
        PopupMenu sort = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().findItem(R.id.sortRecent_first));
        AppRun.waitFor("newest first", () -> texts(main).indexOf("The old bridge") < texts(main).indexOf("The castle tower"));

        SearchView search = screen(main).requireView().findViewById(R.id.search);
        search.setQuery("tower", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(main).contains("The castle tower") && !texts(main).contains("The old bridge"));

        // The player takes no tap within 2 s of the last; the test clock starts near 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        main.findViewById(R.id.buttonPlay).performClick();
        assertEquals("The castle tower", AudioPlayerView.player.loquis.name);

        main.findViewById(R.id.buttonShare).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.endsWith("playlist/" + castles.optInt("id") + "/Castles"));

        main.findViewById(R.id.button_star).performClick();
        assertEquals(main.getString(R.string.PreLogin), toast());

        main.findViewById(R.id.buttonMap).performClick();
        AppRun.waitFor("the map", () -> screen(main) instanceof MapFragment);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen(main).getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        AppRun.waitFor("the playlist's markers", () -> map[0] != null && map[0].getMarkers().size() == 2);
    }

    // ---- helpers ----

    /** The text of the latest toast (Alert.show's). */
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView)).getText().toString();
    }

    /**
     * Robolectric keeps the app's singletons from test to test (one process here, a new one per
     * start on a phone): the APIs would still call the last test's stand-in, and the lists would
     * hold its data.
     */
    static void freshSingletons() throws Exception {
        for (Class<?> c : new Class<?>[] {LoginApi.class, ProfileApi.class, UserApi.class, LoquisApi.class,
                ChannelApi.class, PlaylistApi.class, FeaturedApi.class, CommentApi.class, ListDataManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** The stand-in's answer to a GET, as a client of the service sees it. */
    Object get(String path, String token) {
        try {
            return run.call("GET", path, token, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    org.json.JSONArray followed(String token) {
        return (org.json.JSONArray) get("/v1/playlists?filter=followed", token);
    }

    /** The card or row on screen whose first text is the title. */
    static View card(Activity a, String title) {
        View v = null;
        for (View t : views(a.getWindow().getDecorView()))
            if (t instanceof TextView && ((TextView) t).getText().toString().equals(title))
                v = t;
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView))
            v = (View) v.getParent();
        return v;
    }

    JSONObject newPlaylist(String token, String title, String about, boolean open, JSONObject... places) throws Exception {
        JSONObject p = (JSONObject) run.call("POST", "/v1/playlists", token,
            new JSONObject().put("title", title).put("subtitle", about).put("public", open));
        for (JSONObject l : places)
            p = (JSONObject) run.call("POST", "/v1/playlists/" + p.getInt("id") + "/loquis", token,
                new JSONObject().put("loquis_id", l.getInt("id")));
        return p;
    }

    /** Logs in from the app's start with the e-mail form; returns the home screen. */
    MainActivity login(String email, String password) {
        Activity pre = run.launch();
        pre.findViewById(R.id.buttonLoquis).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.editEmail)).setText(email);
        ((EditText) form.findViewById(R.id.editPassword)).setText(password);
        form.findViewById(R.id.buttonSubmit).performClick();
        AppRun.waitFor("login", () -> shadowOf(pre).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(pre).getNextStartedActivity()).setup().get();
    }

    static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
            .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The texts shown on the activity's screen. */
    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        for (View v : views(a.getWindow().getDecorView()))
            if (v instanceof TextView)
                out.add(((TextView) v).getText().toString());
        return out;
    }

    /** The shown views under v. */
    static List<View> views(View v) {
        List<View> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE)
            return out;
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(views(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
