/*
 * Drives the app under Robolectric against the test server that AppRun starts, to check a
 * channel's page: its loquis list with sorting and search, following and unfollowing with the
 * followers list, and a premium channel that stays locked. The static helpers build the server
 * side first. upload posts one multipart file, and channel creates a channel with its loquis, each
 * with uploaded files. The tests then log a reader in and open the channel from the home screen's
 * suggested row. Each test builds its own AppRun in setUp and stops it in tearDown.
 */
package it.melleren.loquis;

import static it.melleren.loquis.PoiActionsTest.confirm;
import static it.melleren.loquis.PoiActionsTest.destination;
import static it.melleren.loquis.PoiActionsTest.login;
import static it.melleren.loquis.PoiActionsTest.message;
import static it.melleren.loquis.AppRun.screen;
import static it.melleren.loquis.PoiActionsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.model.Channel;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.MellerenManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** Jobs 22 (followers), 26-27: a channel's page, its followers, follow and unfollow, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ChannelActionsTest {

    /**
     * Created anew before each test and stopped after it; every helper reaches the server through
     * it.
     */
    AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /** Uploads a file as the studio does; returns its URL on the stand-in. */
    static String upload(AppRun run, String token, String name, String type, byte[] data) throws Exception {
        // Image files and audio files alike are posted to this one studio upload path; only the
        // part's content type differs.
        HttpURLConnection c = (HttpURLConnection) new URL(run.server.url() + "/studio/v1/loquis-audios").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The boundary xx declared here must match the --xx delimiters written into the body
        // below, or the server finds no part to read.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
        c.setRequestProperty("X-Loquis-App-AuthToken", token);
        try (OutputStream out = c.getOutputStream()) {
            // Writes a single form part named file: the opening delimiter, the disposition
            // carrying the file name, the part's content type and a blank line, then the raw bytes
            // and the closing --xx-- delimiter.
            out.write(("--xx\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write("\r\n--xx--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream waits for the server's answer; its JSON result field is the uploaded
        // file's URL, which callers store as a picture or audio field.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("result");
        }
    }

    /**
     * An author's channel with a picture and loquis that each have a picture and an audio file, as
     * the studio makes them; extra holds the channel's settings (downloadable, premium).
     */
    static JSONObject channel(AppRun run, String token, String name, JSONObject extra, String... loquis) throws Exception {
        // The channel is created first so that its id is known for the settings PUT and for
        // attaching loquis.
        JSONObject channel = run.newChannel(token, name);
        byte[] png;
        // The bytes fetched from the server's static path are reused as the picture of the channel
        // and of every loquis.
        try (InputStream in = new URL(run.server.url() + "/static?w=8&h=8").openStream()) {
            png = in.readAllBytes();
        }
        String picture = upload(run, token, "logo.png", "image/png", png);
        // extra is changed in place, because picture is added to the caller's object before
        // sending; the PUT's answer replaces channel, so the returned object carries the saved
        // settings.
        channel = (JSONObject) run.call("PUT", "/studio/v1/channels/" + channel.getInt("id"), token, extra.put("picture", picture));
        for (int i = 0; i < loquis.length; i++) {
            // Loquis are made in argument order and spread a hundredth of a degree apart: the
            // first at latitude 45.07, the second at 45.08, all at longitude 7.68. The sort test
            // relies on the last one being the newest.
            JSONObject l = run.newLoquis(token, channel, loquis[i], 45.07 + i / 100.0, 7.68);
            // Each loquis gets its own picture upload, p0.png, p1.png and so on, and an audio
            // upload whose bytes are the text "audio of" followed by its name.
            JSONObject files = new JSONObject().put("picture", upload(run, token, "p" + i + ".png", "image/png", png))
                .put("audio", upload(run, token, "a" + i + ".mp3", "audio/mpeg", ("audio of " + loquis[i]).getBytes()));
            run.call("PUT", "/studio/v1/loquis/" + l.getInt("id"), token, files);
        }
        return channel;
    }

    /** Opens a channel of the home screen's suggested row. */
    static View openChannel(MainActivity main, String name) {
        // Reads the singleton's list directly, so this only works once the home screen's load
        // fills it.
        List<Channel> row = ListDataManager.getInstance().suggestedV2Channels;
        // The row fills asynchronously; once the name is present the loop below is sure to find
        // its index and can't run past the end.
        AppRun.waitFor("the channels row", () -> row.stream().anyMatch(c -> c.localized_name.equals(name)));
        int at = 0;
        while (!row.get(at).localized_name.equals(name))
            at++;
        // Clicks the buttonView inside the row at that index of the channels recycler, and then
        // checks that navigation reached the channel page.
        tapRow(screen(main).getView(), R.id.recycle_view_channels, at, R.id.buttonView);
        assertEquals(R.id.channel_navigation, destination(main));
        return screen(main).getView();
    }

    /** The names of the loquis listed on a channel page. */
    static List<String> rows(View page) {
        RecyclerView list = page.findViewById(R.id.recycler_view);
        // Measures and lays out the list at a fixed 1080 by 1920 so that the RecyclerView attaches
        // child views for its rows; only rows that fit are read, which is enough for these short
        // lists.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text_view1)).getText().toString());
        return names;
    }

    /** Whether the loquis row shows the lock in place of its play button. */
    static boolean locked(View page, int position) {
        // position indexes the RecyclerView's attached children, not the adapter, so the list must
        // already be laid out, as rows() does.
        ImageButton play = ((RecyclerView) page.findViewById(R.id.recycler_view)).getChildAt(position).findViewById(R.id.buttonPlay);
        // Compares the resource id that the shadowed drawable was created from with the lock
        // icon's id.
        return shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.baseline_lock_black_36;
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Token of the author, set by readerWithOldTown or by the premium test before its channel is
     * built.
     */
    String author;

    /**
     * Builds the author's downloadable channel Old town with two loquis and a second user named
     * Reader, then returns the main activity with that reader logged in; the followers test
     * expects Reader as the only follower.
     */
    MainActivity readerWithOldTown() throws Exception {
        author = run.newUser("author@example.com", "secret1");
        channel(run, author, "Old town", new JSONObject().put("downloadable", true), "The clock tower", "The river gate");
        String reader = run.newUser("reader@example.com", "secret2");
        run.call("PUT", "/v1/me", reader, new JSONObject().put("username", "Reader"));
        return login(run, "reader@example.com", "secret2");
    }

    @Test
    public void channelPageListsSortsAndSearchesItsLoquis() throws Exception {
        MainActivity main = readerWithOldTown();
        View page = openChannel(main, "Old town");
        // A home row's channel is titled by the string resource id that its opener passes.
        assertEquals(main.getString(R.string.Channel), main.getSupportActionBar().getTitle().toString());
        assertEquals("Old town", text(page, R.id.name));
        // The loquis load after the page opens, so the test waits for both rows before it reads
        // the count label.
        AppRun.waitFor("the loquis", () -> rows(page).size() == 2);
        assertEquals("2 loquis", text(page, R.id.buttonLoquis));

        // The sort button creates the popup; the test then calls the shadow's click listener
        // directly instead of tapping the shown menu.
        page.findViewById(R.id.buttonSort).performClick();
        PopupMenu sort = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem recentFirst = sort.getMenu().findItem(R.id.sortRecent_first);
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(recentFirst);
        // Newest first puts The river gate on top, because channel() created it after The clock
        // tower.
        AppRun.waitFor("newest first", () -> rows(page).get(0).equals("The river gate"));
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().findItem(R.id.sortRecent_last));
        AppRun.waitFor("oldest first", () -> rows(page).get(0).equals("The clock tower"));

        ((SearchView) page.findViewById(R.id.search)).setQuery("river", true);
        AppRun.waitFor("the search", () -> rows(page).size() == 1);
        assertEquals("The river gate", rows(page).get(0));
    }

    @Test
    public void followUnfollowAndSeeFollowers() throws Exception {
        MainActivity main = readerWithOldTown();
        View page = openChannel(main, "Old town");
        // The star is a TextView whose label switches between the Subscribe and Subscriber
        // strings.
        TextView star = page.findViewById(R.id.button_star);
        assertEquals(main.getString(R.string.Subscribe), star.getText().toString());

        // The label and the followers count change right after the click, while the followed
        // channels list is updated later, hence the wait.
        star.performClick();
        assertEquals(main.getString(R.string.Subscriber), star.getText().toString());
        assertEquals("1", text(page, R.id.buttonFollowers));
        AppRun.waitFor("the followed row", () -> ListDataManager.getInstance().followedChannels.size() == 1);

        page.findViewById(R.id.buttonFollowers).performClick();
        AppRun.waitFor("the followers", () -> destination(main) == R.id.fragmentUsers);
        View users = screen(main).getView();
        tapRow(users, R.id.recycler_view, 0, 0);
        // The only follower is the logged-in reader, shown under the username set in
        // readerWithOldTown.
        assertEquals("Reader", text(((RecyclerView) users.findViewById(R.id.recycler_view)).getChildAt(0), R.id.name));

        // Going back rebuilds the channel page, so the star is looked up again in the new view
        // rather than reused.
        main.onBackPressed();
        AppRun.waitFor("the channel page", () -> destination(main) == R.id.channel_navigation);
        View again = screen(main).getView();
        again.findViewById(R.id.button_star).performClick();
        assertEquals(main.getString(R.string.Subscribe), text(again, R.id.button_star));
        AppRun.waitFor("the followed row", () -> ListDataManager.getInstance().followedChannels.isEmpty());
    }

    @Test
    public void premiumChannelStaysLockedWithoutPlayStore() throws Exception {
        author = run.newUser("author@example.com", "secret1");
        // Only the premium flag is set; the reader never buys the channel.
        JSONObject castle = channel(run, author, "Castle tours", new JSONObject().put("premium", true), "The keep");
        String reader = run.newUser("reader@example.com", "secret2");
        MainActivity main = login(run, "reader@example.com", "secret2");
        View page = openChannel(main, "Castle tours");
        // The channel's product must be filled in before the row's lock is checked.
        AppRun.waitFor("the product", () -> MellerenManager.getInstance().currentChannel.product != null);
        AppRun.waitFor("the loquis", () -> rows(page).size() == 1);
        assertTrue(locked(page, 0));
        assertEquals(View.GONE, page.findViewById(R.id.buyButton).getVisibility());

        ((RecyclerView) page.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.panel).performClick();
        assertEquals(main.getString(R.string.purchaseChannel), message());
        confirm();
        // Without Play, billing has no product to sell, so no purchase screen opens.
        assertNull(shadowOf(main).peekNextStartedActivity());
        assertEquals(R.id.channel_navigation, destination(main));
        assertTrue(locked(page, 0));
        // The server's own record for the reader confirms that nothing was bought.
        assertEquals(false, ((JSONObject) run.call("GET", "/v1/channels/" + castle.getInt("id"), reader, null)).getBoolean("purchased"));
    }
}
