/*
 * Drives the app under Robolectric against the AppRun server to check the own profile's three
 * tabs, and another user's profile reached from the home screen's authors row. Each test seeds
 * users, profile texts, channels, follows and playlists through run.call before logging in, so the
 * screens only have to show what the server returns. The static helpers are shared with other test
 * classes: texts flattens the visible text of a view tree, until idles the main looper while
 * polling a condition, and channel creates a one-locale channel. setUp gives each test a new
 * AppRun and tearDown stops it.
 */
package it.melleren.loquis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 42-43: the own profile with its tabs, another user's profile and following them. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() {
        // Runs whether the test passed or failed, as JUnit always calls @After methods, so the
        // AppRun started in setUp is stopped either way.
        run.stop();
    }

    /** The texts of the shown views under a view, in layout order. */
    static List<String> texts(View v) {
        // Walks the tree depth first, so texts come in child order: a TextView (a Button too, as
        // it extends TextView) adds its text, and a ViewGroup appends its children's lists in
        // turn. A null view, or one that is INVISIBLE or GONE, yields an empty list and also hides
        // its whole subtree.
        List<String> out = new ArrayList<>();
        if (v == null || v.getVisibility() != View.VISIBLE)
            return out;
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** Lets a second of animation frames run (a tab's page scrolls in). */
    static void settle() {
        // idleFor moves the paused main looper's clock one second ahead and runs every task and
        // frame due by then; without it the newly selected tab's page may not be laid out before
        // the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Waits for HTTP answers and lets frames run, so that lists filled by them are laid out. */
    static void until(String what, java.util.function.BooleanSupplier condition) {
        // Each check first lets 50 ms of looper time pass, so callbacks posted by finished HTTP
        // calls run and lists lay out their rows, and only then reads the condition; the text in
        // what names the awaited state.
        AppRun.waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** A channel with one locale in the app's language, as NewChannelActivity makes it. */
    static JSONObject channel(AppRun run, String token, String name) throws Exception {
        // The name serves as the channel name and as its only locale's name and description, so a
        // list finds the channel by that text whichever field it shows.
        JSONObject locale = new JSONObject().put("name", name).put("description", name).put("language", "en_US");
        // The answer is the created channel as a JSON object; callers read its id and user_id from
        // it.
        return (JSONObject) run.call("POST", "/studio/v1/channels", token, new JSONObject().put("name", name)
            .put("color", "3366cc").put("locales", new org.json.JSONArray().put(locale)));
    }

    static int destination(MainActivity main) {
        // Gives the id of the NavController's current destination, which tests compare with the
        // navigation graph's R.id values.
        return Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    @Test
    public void ownProfileShowsInfoChannelsAndPlaylists() throws Exception {
        // The other user is created first and owns a channel, so the own channels tab has a
        // followed channel beside the user's own.
        String other = run.newUser("other@example.com", "secret2");
        JSONObject town = channel(run, other, "Old town");
        String me = run.newUser("marta@example.com", "secret1");
        // The username and about text are stored before login, so the info page shows them on its
        // first load.
        run.call("PUT", "/v1/me", me, new JSONObject().put("username", "marta").put("about", "I walk"));
        channel(run, me, "My walks");
        // The follow is made through the API, so the channels tab must list Old town as well as My
        // walks.
        run.call("PUT", "/v1/channels/" + town.getInt("id") + "/follow", me, new JSONObject().put("follow", true));
        run.call("POST", "/v1/playlists", me, new JSONObject().put("title", "Favourites"));
        MainActivity main = run.login("marta@example.com", "secret1");
        main.findViewById(R.id.profileContainerFragment).performClick();
        // The username appears only once the profile's server answer has arrived, so the info
        // checks wait for it.
        until("the profile", () -> texts(main.findViewById(R.id.viewpager)).contains("marta"));
        List<String> info = texts(main.findViewById(R.id.viewpager));
        // Besides the about text, some visible view must show exactly "M"; info.toString() puts
        // every found text into the failure message.
        assertTrue(info.toString(), info.contains("M") && info.contains("I walk"));

        TabLayout tabs = main.findViewById(R.id.tabs);
        // Tab 1 is the channels tab and tab 2 the playlists tab, as the texts checked after each
        // selection show.
        tabs.getTabAt(1).select();
        settle();
        until("my and followed channels", () -> texts(main.findViewById(R.id.viewpager)).containsAll(
            List.of("My walks", "Old town")));
        // No purchase was made, so the section for purchased channels must stay GONE.
        assertEquals(View.GONE, main.findViewById(R.id.layout_purchasedchannels).getVisibility());

        tabs.getTabAt(2).select();
        settle();
        until("my playlists", () -> texts(main.findViewById(R.id.viewpager)).contains("Favourites"));
    }

    @Test
    public void authorOnHomeOpensTheirProfileAndIsFollowed() throws Exception {
        // The author's about text is set before the reader exists, so "Guide" later tells the
        // author's profile apart from the reader's.
        String luca = run.newUser("luca@example.com", "secret2");
        run.call("PUT", "/v1/me", luca, new JSONObject().put("username", "luca").put("about", "Guide"));
        JSONObject tours = channel(run, luca, "Luca's tours");
        // This loquis in the author's channel is what puts the author in the home screen's authors
        // row, which the wait below checks.
        run.newLoquis(luca, tours, "The bridge", 45.07, 7.68);
        run.newUser("marta@example.com", "secret1");

        MainActivity main = run.login("marta@example.com", "secret1");
        RecyclerView authors = main.findViewById(R.id.recycle_view_Authors);
        until("the authors row", () -> texts(authors).contains("luca"));
        // The first laid-out card is clicked; the checks that follow confirm it opened the
        // author's profile.
        authors.getChildAt(0).findViewById(R.id.card_user).performClick();
        until("luca's profile", () -> texts(main.findViewById(R.id.nav_host_fragment)).contains("Guide"));
        // The click must lead to the other-user profile destination, not to the own profile
        // container.
        assertEquals(R.id.profile_user_navigation, destination(main));
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // The other user's channels tab lists the author's channel in R.id.recycler_view.
        until("luca's channels", () -> texts(main.findViewById(R.id.recycler_view)).contains("Luca's tours"));

        View star = main.findViewById(R.id.button_star);
        // The star shows as selected right after the click, before the server answers; whether the
        // follow was stored is checked separately below.
        star.performClick();
        assertTrue(star.isSelected());
        until("the follow stored", () -> {
            // BooleanSupplier cannot throw checked exceptions, so a failed call is rethrown
            // unchecked and ends the wait. The follower count is read for the channel's user_id
            // and must reach 1 once the reader's follow is stored.
            try {
                return ((JSONObject) run.call("GET", "/v1/users/" + tours.getInt("user_id"), luca, null)).getInt("followers_user") == 1;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
