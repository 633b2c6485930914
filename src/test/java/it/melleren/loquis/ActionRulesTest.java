/*
 * Checks the gates in front of POI and channel actions: guests are sent to the login screen,
 * offline taps show a "not available offline" message, premium channels ask for a purchase first,
 * and comment delete buttons follow who wrote the comment and who owns the POI. Each test drives
 * the app through its screens with helpers shared with the other UI tests. It then checks the
 * server's data with direct HTTP calls made with a user's token. Setup gives every test one
 * author, one downloadable channel and one loquis in it.
 */
package it.melleren.loquis;

import static it.melleren.loquis.ChannelActionsTest.channel;
import static it.melleren.loquis.ChannelActionsTest.openChannel;
import static it.melleren.loquis.ChannelActionsTest.rows;
import static it.melleren.loquis.PoiActionsTest.commentRow;
import static it.melleren.loquis.PoiActionsTest.comments;
import static it.melleren.loquis.PoiActionsTest.confirm;
import static it.melleren.loquis.PoiActionsTest.destination;
import static it.melleren.loquis.PoiActionsTest.login;
import static it.melleren.loquis.PoiActionsTest.message;
import static it.melleren.loquis.PoiActionsTest.openPoi;
import static it.melleren.loquis.AppRun.screen;
import static it.melleren.loquis.PoiActionsTest.submit;
import static it.melleren.loquis.PoiActionsTest.tapLater;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.MellerenManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the POI and channel actions rest on: login, connectivity, purchase and comment rights. */
@RunWith(RobolectricTestRunner.class)
public class ActionRulesTest {

    /**
     * Built new in setUp and stopped in tearDown, so each test gets its own server and freshly
     * reset app singletons.
     */
    AppRun run;
    String author;
    /**
     * The first entry of the public loquis list right after setup, which holds only the setup
     * channel's loquis; optJSONObject gives null on an empty list, and the comment tests would
     * then fail at getInt.
     */
    JSONObject loquis;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        author = run.newUser("author@example.com", "secret1");
        // Marked downloadable because the offline test expects a message from tapping the
        // channel's download button.
        channel(run, author, "Old town", new JSONObject().put("downloadable", true), "The clock tower");
        loquis = ((JSONArray) run.call("GET", "/v1/loquis", author, null)).optJSONObject(0);
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so calling this after each tap checks
     * that tap alone; if nothing was started, next is null and the test fails here.
     */
    static void assertLoginScreen(MainActivity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PreLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("presented", false));
    }

    @Test
    public void guestIsSentToLogin() throws Exception {
        MainActivity main = run.startAsGuest();
        // A POI can only be opened once the home lists have loaded, so the test waits for the
        // trend list to fill.
        AppRun.waitFor("the home lists", () -> ListDataManager.getInstance().trendList.size() > 0);
        View poi = openPoi(main);
        poi.findViewById(R.id.buttonLike).performClick();
        assertLoginScreen(main);
        poi.findViewById(R.id.buttonWrite).performClick();
        assertLoginScreen(main);

        // Goes back to home so the channel can be opened from there; the POI screen has no way to
        // reach it.
        main.onBackPressed();
        AppRun.waitFor("home", () -> destination(main) == R.id.homeFragment);
        openChannel(main, "Old town").findViewById(R.id.button_star).performClick();
        assertLoginScreen(main);
    }

    @Test
    public void offlineActionsSayNotAvailable() throws Exception {
        // A separate reader account, so the test does not run as the author who owns the channel.
        run.newUser("reader@example.com", "secret2");
        MainActivity main = login(run, "reader@example.com", "secret2");
        View page = openChannel(main, "Old town");
        AppRun.waitFor("the loquis", () -> rows(page).size() == 1);
        // The connection is dropped only after the page and its single row have loaded, so every
        // later message comes from the offline check, not from a missing page.
        OfflineChannelTest.offline();
        String notOffline = main.getString(R.string.FeatureNotAvailableOffline);
        // Each of the four channel buttons must show the same offline message; message() is read
        // after every tap, so one button that did nothing would fail.
        for (int button : new int[] {R.id.button_star, R.id.buttonShare, R.id.buttonDownload, R.id.buttonFollowers}) {
            page.findViewById(button).performClick();
            assertEquals(notOffline, message());
        }
        ((RecyclerView) page.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.panel).performClick();
        AppRun.waitFor("the POI", () -> destination(main) == R.id.poi_navigation);
        View poi = screen(main).getView();
        for (int button : new int[] {R.id.buttonLike, R.id.buttonLikes, R.id.buttonShare, R.id.buttonReport}) {
            poi.findViewById(button).performClick();
            assertEquals(notOffline, message());
        }
    }

    @Test
    public void premiumChannelAsksForPurchaseBeforeItsActions() throws Exception {
        JSONObject castle = channel(run, author, "Castle tours", new JSONObject().put("premium", true), "The keep");
        String reader = run.newUser("reader@example.com", "secret2");
        MainActivity main = login(run, "reader@example.com", "secret2");
        View page = openChannel(main, "Castle tours");
        // The buttons are tapped only after the channel's product has arrived; the purchase prompt
        // is expected once it is known.
        AppRun.waitFor("the product", () -> MellerenManager.getInstance().currentChannel.product != null);
        String buy = main.getString(R.string.purchaseChannel);
        for (int button : new int[] {R.id.button_star, R.id.buttonMap}) {
            page.findViewById(button).performClick();
            assertEquals(buy, message());
        }
        // A premium channel that has not been bought does not offer download at all.
        assertEquals(View.GONE, page.findViewById(R.id.buttonDownload).getVisibility());
        // The server confirms that the star tap did not follow the channel for the reader.
        assertEquals(false, ((JSONObject) run.call("GET", "/v1/channels/" + castle.getInt("id"), reader, null)).getBoolean("follow"));
    }

    /** A comment by the reader and one by another user, with a reply to the latter. */
    void writeComments() throws Exception {
        // Posting order sets the thread order: the reader's comment goes last, so it heads the
        // newest-first list.
        String path = "/v1/loquis/" + loquis.getInt("id") + "/comments";
        String other = run.newUser("other@example.com", "secret3");
        JSONObject theirs = (JSONObject) run.call("POST", path, other, new JSONObject().put("message", "Theirs"));
        // in_reply_of ties this reply to the other user's comment, making one thread of two rows.
        run.call("POST", path, other, new JSONObject().put("message", "Their reply").put("in_reply_of", theirs.getInt("id")));
        String reader = run.newUser("reader@example.com", "secret2");
        run.call("POST", path, reader, new JSONObject().put("message", "Mine"));
    }

    /**
     * Returns the visibility constant of the delete button on that comment row, so tests compare
     * against View.VISIBLE or View.GONE.
     */
    static int deleteShown(View poi, int row) {
        return commentRow(poi, row).findViewById(R.id.buttonDelete).getVisibility();
    }

    @Test
    public void readerDeletesOnlyOwnCommentsAndRepliesJoinTheThread() throws Exception {
        writeComments();
        View poi = openPoi(login(run, "reader@example.com", "secret2"));
        // Three rows: Mine; Theirs followed by its reply.
        AppRun.waitFor("the comments", () -> comments(poi).getAdapter() != null && comments(poi).getAdapter().getItemCount() == 3);
        // Newest thread first: Mine; Theirs, Their reply.
        assertEquals(View.VISIBLE, deleteShown(poi, 0));
        // The other user's comment and its reply both hide delete for the reader.
        assertEquals(View.GONE, deleteShown(poi, 1));
        assertEquals(View.GONE, deleteShown(poi, 2));

        // Replies to the reply in row 2; the new reply joins the existing thread instead of
        // nesting under the reply, so the count reaches 4.
        commentRow(poi, 2).findViewById(R.id.buttonReply).performClick();
        submit(R.id.editText, "Me too");
        AppRun.waitFor("the reply", () -> comments(poi).getAdapter().getItemCount() == 4);
        // expand_replies=5 returns each thread with its replies; Theirs is at index 1 because the
        // reader's own thread stays first.
        JSONObject thread = ((JSONObject) run.call("GET", "/v1/loquis/" + loquis.getInt("id") + "/comments?expand_replies=5",
            author, null)).getJSONArray("comments").getJSONObject(1);
        assertEquals("Theirs", thread.getString("message"));
        assertEquals(2, thread.getInt("replies"));
    }

    @Test
    public void poiAuthorDeletesAnyComment() throws Exception {
        writeComments();
        View poi = openPoi(login(run, "author@example.com", "secret1"));
        AppRun.waitFor("the comments", () -> comments(poi).getAdapter() != null && comments(poi).getAdapter().getItemCount() == 3);
        // The POI's author sees delete on another user's comment.
        assertEquals(View.VISIBLE, deleteShown(poi, 1));
        tapLater(commentRow(poi, 1).findViewById(R.id.buttonDelete));
        confirm();
        // Deleting Theirs also removes its reply: 3 rows drop to 1, leaving only Mine.
        AppRun.waitFor("the deletion", () -> comments(poi).getAdapter().getItemCount() == 1);
    }
}
