/*
 * UI tests for playlists, driven through MainActivity under Robolectric and checked both on screen
 * and against the server run by AppRun. setUp gives the author three places in one channel and two
 * public playlists: Castles with two places and Rivers with one. Tests that need a second user
 * create it with newUser and newPlaylist through the server's API before logging in. The helpers
 * read the screen through views and texts, which walk only shown views in depth-first order, and
 * card climbs from a title to its list row. startedForResult only peeks at a result request, and
 * returnResult later consumes that same request, so the two must be called in that order.
 */
package it.melleren.loquis;

import static it.melleren.loquis.AppRun.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import it.melleren.loquis.components.AudioPlayerView;
import it.melleren.loquis.components.TextControlView;
import it.melleren.loquis.ui.map.MapFragment;
import it.melleren.loquis.ui.playlist.PlaylistFragment;
import it.melleren.loquis.ui.playlists.PlaylistsFragment;
import it.melleren.loquis.ui.poi.PoiFragment;
import it.melleren.loquis.ui.profile.ProfilePlaylistsFragment;
import it.melleren.loquis.ui.profile.UserListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Playlist jobs (35-38) from the app's start: an author has three places and two public playlists
 * of them; a guest or a user (with playlists of their own where a test needs them) browses,
 * searches, opens, follows, creates, edits and deletes playlists, and adds a place to one.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {

    AppRun run;
    String author;
    /**
     * castles keeps the answer newPlaylist returned and is used for its id. tower, bridge and mill
     * are the places' JSON, reused to fill the users' own playlists.
     */
    JSONObject castles, tower, bridge, mill;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        author = run.newUser("author@example.com", "secret1");
        JSONObject channel = run.newChannel(author, "Piedmont");
        tower = run.newLoquis(author, channel, "The castle tower", 45.07, 7.68);
        bridge = run.newLoquis(author, channel, "The old bridge", 45.10, 7.70);
        mill = run.newLoquis(author, channel, "The water mill", 45.20, 7.60);
        castles = newPlaylist(author, "Castles", "Towers and walls", true, tower, bridge);
        newPlaylist(author, "Rivers", "Along the water", true, mill);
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
        // Submitting "river" must leave only Rivers in the list.
        search.setQuery("river", true);
        AppRun.waitFor("the search result", () -> !texts(main).contains("Castles"));
        assertTrue(texts(main).contains("Rivers"));

        // After the search the Rivers card is the only one left, so the first container found in
        // the fragment's view is its card.
        screen(main).requireView().findViewById(R.id.container).performClick();
        AppRun.waitFor("the playlist", () -> screen(main) instanceof PlaylistFragment);
        assertEquals("Rivers", ((TextView) main.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void openAndFollowPlaylist() throws Exception {
        // me is the new user's token, used later to read which playlists it follows.
        String me = run.newUser("me@example.com", "secret2");
        MainActivity main = run.login("me@example.com", "secret2");
        AppRun.waitFor("suggested playlists", () -> texts(main).contains("Castles"));
        card(main, "Castles").findViewById(R.id.buttonView).performClick();
        // The playlist screen must show the title, visibility, the author's name, a place and the
        // place count all together.
        AppRun.waitFor("the playlist's screen", () -> screen(main) instanceof PlaylistFragment
            && texts(main).containsAll(List.of("Castles", "Public", "author", "The castle tower", "2 loquis")));

        // Following turns the star button's label into Subscriber. The server then lists one
        // followed playlist, and the followers button counts 1.
        main.findViewById(R.id.button_star).performClick();
        AppRun.waitFor("the app's answer", () -> main.getString(R.string.Subscriber)
            .equals(((TextView) main.findViewById(R.id.button_star)).getText().toString()));
        assertEquals(1, followed(me).length());
        assertEquals("1", ((TextView) main.findViewById(R.id.buttonFollowers)).getText().toString());

        main.findViewById(R.id.buttonFollowers).performClick();
        AppRun.waitFor("the followers", () -> screen(main) instanceof UserListFragment);
        assertTrue(texts(main).contains("me"));
    }

    /** The playlist screen's own controls; a guest may use all but follow. */
    @Test
    public void playlistControls() {
        MainActivity main = run.startAsGuest();
        AppRun.waitFor("suggested playlists", () -> texts(main).contains("Castles"));
        card(main, "Castles").findViewById(R.id.buttonView).performClick();
        AppRun.waitFor("the playlist's places", () -> screen(main) instanceof PlaylistFragment
            && texts(main).containsAll(List.of("The castle tower", "The old bridge")));
        // Before sorting, the castle tower, added first, is listed above the old bridge.
        assertTrue(texts(main).indexOf("The castle tower") < texts(main).indexOf("The old bridge"));

        main.findViewById(R.id.buttonSort).performClick();
        PopupMenu sort = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is never clicked on screen: its listener is called directly with the "recent
        // first" item.
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().findItem(R.id.sortRecent_first));
        // The old bridge was added after the tower, so newest first puts it on top.
        AppRun.waitFor("newest first", () -> texts(main).indexOf("The old bridge") < texts(main).indexOf("The castle tower"));

        SearchView search = screen(main).requireView().findViewById(R.id.search);
        search.setQuery("tower", true);
        // Idling the looper, with no waitFor, is enough for the filter to leave only the tower.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(main).contains("The castle tower") && !texts(main).contains("The old bridge"));

        // The player takes no tap within 2 s of the last; the test clock starts near 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        main.findViewById(R.id.buttonPlay).performClick();
        assertEquals("The castle tower", AudioPlayerView.player.loquis.name);

        main.findViewById(R.id.buttonShare).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The share chooser wraps a send intent whose text ends with the playlist path built from
        // its id and title.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.endsWith("playlist/" + castles.optInt("id") + "/Castles"));

        // As a guest, following is refused with the PreLogin toast.
        main.findViewById(R.id.button_star).performClick();
        assertEquals(main.getString(R.string.PreLogin), toast());

        main.findViewById(R.id.buttonMap).performClick();
        AppRun.waitFor("the map", () -> screen(main) instanceof MapFragment);
        // A one-element array lets the lambda store the map. The wait ends when the map holds one
        // marker per place of Castles, which is two.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen(main).getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        AppRun.waitFor("the playlist's markers", () -> map[0] != null && map[0].getMarkers().size() == 2);
    }

    @Test
    public void createPlaylist() {
        // newUser gives every test user the password secret2, which login repeats.
        String me = newUser("me@example.com");
        MainActivity main = run.login("me@example.com", "secret2");
        ProfilePlaylistsFragment tab = playlistsTab(main);
        // The edit button on the profile's playlists tab opens the new-playlist form for a result.
        tab.requireView().findViewById(R.id.buttonEdit).performClick();
        NewPlaylistActivity form = startedForResult(main, NewPlaylistActivity.class);
        ((EditText) form.findViewById(R.id.titleEditText)).setText("Sunday walk");
        ((TextControlView) form.findViewById(R.id.textControlView)).editText.setText("Three stops");
        ((CompoundButton) form.findViewById(R.id.switchPublic)).setChecked(true);
        // Saving must show the Success dialog before the form's contents can be checked and its
        // result returned.
        form.findViewById(R.id.next).performClick();
        okDialog(form.getString(R.string.Success));
        // A new playlist has no places yet (the form asked for those of playlist 0 before saving).
        assertFalse(texts(form).contains("The water mill"));
        // Handing the form's result back lets the tab show the new title.
        returnResult(main, form);

        AppRun.waitFor("the new playlist in my list", () -> views(tab.requireView()).stream()
            .anyMatch(v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Sunday walk")));
        // me had no playlists before, so entry 0 of its own list is the one just made.
        JSONObject saved = mine(me).optJSONObject(0);
        assertEquals("Three stops", saved.optString("subtitle"));
        assertTrue(saved.optBoolean("public"));
    }

    @Test
    public void editAndDeletePlaylist() throws Exception {
        String me = newUser("me@example.com");
        // me owns My walk with the tower and the bridge, plus a private playlist with the mill, so
        // one playlist is left after the deletion below.
        JSONObject walk = newPlaylist(me, "My walk", "Two stops", true, tower, bridge);
        newPlaylist(me, "Secret spots", "", false, mill);
        MainActivity main = run.login("me@example.com", "secret2");
        playlistsTab(main);
        AppRun.waitFor("my playlists", () -> texts(main).contains("My walk"));
        card(main, "My walk").findViewById(R.id.buttonView).performClick();
        AppRun.waitFor("my playlist's places", () -> screen(main) instanceof PlaylistFragment
            && texts(main).contains("The old bridge"));

        // The edit item of the playlist screen's options menu opens the same form for this
        // playlist.
        shadowOf(main).clickMenuItem(R.id.edit);
        NewPlaylistActivity form = startedForResult(main, NewPlaylistActivity.class);
        AppRun.waitFor("the places to remove", () -> texts(form).contains("The old bridge"));
        // Tapping a place's panel in the form removes it from the playlist.
        card(form, "The old bridge").findViewById(R.id.panel).performClick();
        AppRun.waitFor("the place removed", () -> !texts(form).contains("The old bridge"));
        ((EditText) form.findViewById(R.id.titleEditText)).setText("My long walk");
        ((CompoundButton) form.findViewById(R.id.switchPublic)).setChecked(false);
        // A gallery picture is sent with the save, and the server then gives picture_hd a URL on
        // its own host.
        pickPicture(form);
        form.findViewById(R.id.next).performClick();
        okDialog(form.getString(R.string.Success));
        returnResult(main, form);
        AppRun.waitFor("the edited playlist", () -> texts(main).contains("My long walk"));
        // The screen must now read Private and 1 loquis, with the bridge gone.
        assertTrue(texts(main).containsAll(List.of(main.getString(R.string.Private), "1 loquis")));
        assertFalse(texts(main).contains("The old bridge"));
        JSONObject saved = (JSONObject) get("/v1/playlists/" + walk.getInt("id"), me);
        assertFalse(saved.optBoolean("public"));
        assertTrue(saved.optString("picture_hd").startsWith(run.server.url()));
        assertEquals(1, saved.getInt("loquis"));

        shadowOf(main).clickMenuItem(R.id.edit);
        NewPlaylistActivity again = startedForResult(main, NewPlaylistActivity.class);
        // Delete asks first, and confirming the cannot-undo dialog finishes the form.
        again.findViewById(R.id.delete).performClick();
        okDialog(again.getString(R.string.WarningCannotUndo));
        AppRun.waitFor("the deletion", () -> again.isFinishing());
        returnResult(main, again);
        // With the playlist deleted the screen leaves PlaylistFragment, and only Secret spots is
        // left in the user's list.
        assertFalse(screen(main) instanceof PlaylistFragment);
        assertEquals(1, mine(me).length());
    }

    @Test
    public void addPlaceToPlaylist() throws Exception {
        String me = newUser("me@example.com");
        JSONObject walk = newPlaylist(me, "My walk", "Two stops", true, tower, bridge);
        // Secret spots has no places here, so the only count of two in the popup is My walk's.
        newPlaylist(me, "Secret spots", "", false);
        MainActivity main = run.login("me@example.com", "secret2");
        AppRun.waitFor("the home rows", () -> texts(main).contains("The water mill"));
        // The mill is shown on the home rows and is in none of me's playlists.
        card(main, "The water mill").findViewById(R.id.card_poi).performClick();
        AppRun.waitFor("the place's page", () -> screen(main) instanceof PoiFragment);

        // The add button lists the user's playlists with their counts. Tapping My walk adds the
        // mill, so the server count goes from 2 to 3.
        main.findViewById(R.id.buttonAdd).performClick();
        AppRun.waitFor("my playlists in the popup", () -> texts(main).containsAll(List.of("My walk", "Secret spots", "2 Loquis")));
        card(main, "My walk").findViewById(R.id.container).performClick();
        String path = "/v1/playlists/" + walk.getInt("id");
        // The test waits for any toast, then checks that it says Success.
        AppRun.waitFor("the app's answer", () -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.Success), toast());
        assertEquals(3, ((JSONObject) get(path, me)).optInt("loquis"));

        // The popup shows the new count the next time it opens.
        main.findViewById(R.id.buttonAdd).performClick();
        AppRun.waitFor("the new count", () -> texts(main).contains("3 Loquis"));
    }

    /** A private playlist can't be shared, and a title needs 3 characters: each says so. */
    @Test
    public void mistakesShowTheirMessages() throws Exception {
        String me = newUser("me@example.com");
        // secret is private and holds one place, the mill.
        JSONObject secret = newPlaylist(me, "Secret spots", "", false, mill);
        MainActivity main = run.login("me@example.com", "secret2");
        playlistsTab(main);
        AppRun.waitFor("my playlists", () -> texts(main).contains("Secret spots"));
        card(main, "Secret spots").findViewById(R.id.buttonView).performClick();
        AppRun.waitFor("the playlist", () -> texts(main).contains("The water mill"));
        main.findViewById(R.id.buttonShare).performClick();
        assertEquals(main.getString(R.string.PrivatePlaylist), toast());
        // The refusal starts no activity, so no chooser opens.
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        shadowOf(main).clickMenuItem(R.id.edit);
        NewPlaylistActivity form = startedForResult(main, NewPlaylistActivity.class);
        ((EditText) form.findViewById(R.id.titleEditText)).setText(" ab ");
        // The title is two letters with spaces around them. The refusal must leave Next enabled
        // and the server's title unchanged.
        form.findViewById(R.id.next).performClick();
        assertEquals(form.getString(R.string.BAD_NAME), toast());
        assertTrue(form.findViewById(R.id.next).isEnabled());
        assertEquals("Secret spots", ((JSONObject) get("/v1/playlists/" + secret.getInt("id"), me)).getString("title"));
    }

    // ---- helpers ----

    /** Picks a picture from the gallery: a gallery app answers the form's request with an image. */
    static void pickPicture(Activity form) {
        ComponentName gallery = new ComponentName("com.example.gallery", "Gallery");
        shadowOf(form.getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(form.getPackageManager()).addIntentFilterForActivity(gallery, filter);
        form.findViewById(R.id.buttonGallery).performClick();
        // Takes the request the gallery tap started, so it can be answered below.
        Intent asked = shadowOf(form).getNextStartedActivityForResult().intent;

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8×8 PNG is registered under a content URI with the content resolver, then returned as
        // the gallery's RESULT_OK data.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picture = Uri.parse("content://com.example.gallery/1.png");
        shadowOf(form.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(form).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /** Waits for the dialog with the message, and taps its Ok. */
    static void okDialog(String message) {
        // Waits until the latest dialog is showing with exactly this message, so an earlier dialog
        // with other text does not match.
        AppRun.waitFor(message, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
            && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the Ok tap posted to the main looper before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String newUser(String email) {
        try {
            // Wraps the checked exception, so tests without a throws clause, such as
            // createPlaylist, can call it.
            return run.newUser(email, "secret2");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The server's list of the playlists owned by the token's user.
     */
    JSONArray mine(String token) {
        return (JSONArray) get("/v1/playlists?filter=mine", token);
    }

    /** Profile tab, then its Playlist tab. */
    static ProfilePlaylistsFragment playlistsTab(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.profileContainerFragment);
        // Each step idles the main looper so its fragment change runs before the next step. Tab
        // index 2 is the third tab.
        shadowOf(Looper.getMainLooper()).idle();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment container = screen(main);
        // Waits until the child fragment manager holds a resumed ProfilePlaylistsFragment, then
        // returns the first one found.
        AppRun.waitFor("the playlists tab", () -> container.getChildFragmentManager().getFragments().stream()
            .anyMatch(f -> f instanceof ProfilePlaylistsFragment && f.isResumed()));
        return (ProfilePlaylistsFragment) container.getChildFragmentManager().getFragments().stream()
            .filter(f -> f instanceof ProfilePlaylistsFragment).findFirst().get();
    }

    /** The activity that a screen of main started for a result, created as Android would. */
    static <T extends Activity> T startedForResult(MainActivity main, Class<T> type) {
        // Peeks without consuming, so returnResult can later take the same request. The started
        // class must match type.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished activity's result back to the screen of main that asked for it. */
    static void returnResult(MainActivity main, Activity done) {
        // The activity must already be finishing. Its result code and intent are delivered against
        // the request that startedForResult peeked at, which this call now consumes.
        assertTrue(done.isFinishing());
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(asked.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the latest toast (Alert.show's). */
    static String toast() {
        // Reads the toast's custom view by R.id.textView. If no toast has been shown,
        // getLatestToast is null and this throws.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView)).getText().toString();
    }

    /** The stand-in's answer to a GET, as a client of the service sees it. */
    Object get(String path, String token) {
        try {
            // Wraps the checked exception. Each caller casts the answer to the shape its path
            // returns.
            return run.call("GET", path, token, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    JSONArray followed(String token) {
        return (JSONArray) get("/v1/playlists?filter=followed", token);
    }

    /** The card or row on screen whose first text is the title. */
    static View card(Activity a, String title) {
        View v = null;
        // Keeps the last matching TextView in depth-first order, then climbs its parents until one
        // is a RecyclerView, so the result is the row itself. If no text matches, v stays null and
        // the loop throws.
        for (View t : views(a.getWindow().getDecorView()))
            if (t instanceof TextView && ((TextView) t).getText().toString().equals(title))
                v = t;
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView))
            v = (View) v.getParent();
        return v;
    }

    /**
     * Creates the playlist, then adds the places in order with one POST each. p becomes each
     * answer in turn, so the result is the last answer, or the creation's answer when no places
     * are given. For example, Castles with the tower and the bridge returns the answer to adding
     * the bridge.
     */
    JSONObject newPlaylist(String token, String title, String about, boolean open, JSONObject... places) throws Exception {
        JSONObject p = (JSONObject) run.call("POST", "/v1/playlists", token,
            new JSONObject().put("title", title).put("subtitle", about).put("public", open));
        for (JSONObject l : places)
            p = (JSONObject) run.call("POST", "/v1/playlists/" + p.getInt("id") + "/loquis", token,
                new JSONObject().put("loquis_id", l.getInt("id")));
        return p;
    }

    /** The texts shown on the activity's screen. */
    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        // Texts come in depth-first order, so the indexOf comparisons in playlistControls depend
        // on the views' child order.
        for (View v : views(a.getWindow().getDecorView()))
            if (v instanceof TextView)
                out.add(((TextView) v).getText().toString());
        return out;
    }

    /** The shown views under v. */
    static List<View> views(View v) {
        List<View> out = new ArrayList<>();
        // INVISIBLE and GONE views are dropped together with their whole subtree. A shown view is
        // listed before its children.
        if (v.getVisibility() != View.VISIBLE)
            return out;
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(views(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
