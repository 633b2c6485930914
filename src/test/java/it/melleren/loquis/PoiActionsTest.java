/*
 * UI tests of the actions on a place's page: likes, likers, sharing, reporting and comments. They
 * run under Robolectric against the server that AppRun starts for each test and stops after it.
 * Each test creates its users and the author's place through the server's API with poiByAuthor,
 * logs in or starts as a guest, and opens the first trending place from home with openPoi.
 * poiByAuthor must come first in a test because it sets authorToken, which later calls use to act
 * as the author. The static helpers, such as login, destination, tapRow, message, confirm and
 * tapLater, are shared with other test classes and expect their dialog or list to be on screen
 * already.
 */
package it.melleren.loquis;

import static it.melleren.loquis.AppRun.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;

import it.melleren.loquis.model.ListDataManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 21-25: like, likers, share, report and comments on a POI, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PoiActionsTest {

    AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /** Logs in as a user does; returns the home screen once its lists are in. */
    static MainActivity login(AppRun run, String email, String password) {
        MainActivity main = run.login(email, password);
        // A filled trendList shows that the home lists have arrived from the server; openPoi needs
        // it.
        AppRun.waitFor("the home lists", () -> ListDataManager.getInstance().trendList.size() > 0);
        return main;
    }

    static int destination(MainActivity main) {
        // The id of the nav graph destination now shown in the main nav host.
        return Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    /** Taps the card at the position of a list on screen. */
    static void tapRow(View root, int listId, int position, int cardId) {
        RecyclerView list = root.findViewById(listId);
        // Measuring and laying out at a fixed 1080×1920 makes the RecyclerView create view holders
        // for its visible rows, so findViewHolderForAdapterPosition finds one. A cardId of 0 taps
        // the row itself.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (cardId == 0 ? row : row.findViewById(cardId)).performClick();
        AppRun.waitFor("the next screen", () -> true);
    }

    /** Opens the first trending POI from the home screen. */
    static View openPoi(MainActivity main) {
        tapRow(screen(main).getView(), R.id.recycle_view_trend, 0, R.id.card_poi);
        // The tap must have moved navigation into the place's graph.
        assertEquals(R.id.poi_navigation, destination(main));
        return screen(main).getView();
    }

    /**
     * Set by poiByAuthor and used for server calls made as the author.
     */
    String authorToken;

    JSONObject poiByAuthor() throws Exception {
        authorToken = run.newUser("author@example.com", "secret1");
        JSONObject channel = run.newChannel(authorToken, "Old town");
        return run.newLoquis(authorToken, channel, "The clock tower", 45.07, 7.68);
    }

    @Test
    public void likeAndUnlikeAPoi() throws Exception {
        JSONObject loquis = poiByAuthor();
        run.newUser("reader@example.com", "secret2");
        MainActivity main = login(run, "reader@example.com", "secret2");
        View poi = openPoi(main);
        TextView likes = poi.findViewById(R.id.buttonLikes);
        // A new place starts with zero likes.
        assertEquals("0", likes.getText().toString());

        poi.findViewById(R.id.buttonLike).performClick();
        AppRun.waitFor("the like", () -> likes.getText().toString().equals("1"));
        // The like must also reach the reader's own liked list and the server's count, which is
        // read as the author.
        AppRun.waitFor("your likes", () -> ListDataManager.getInstance().yourLikesList.size() == 1);
        Object stored = run.call("GET", "/v1/loquis/" + loquis.getInt("id"), authorToken, null);
        assertEquals(1, ((JSONObject) stored).getInt("likes"));

        // Tapping the same button again removes the like, and the count goes back to 0.
        poi.findViewById(R.id.buttonLike).performClick();
        AppRun.waitFor("the unlike", () -> likes.getText().toString().equals("0"));
    }

    /** The message of the dialog on screen. */
    static String message() {
        // Throws if no dialog has been shown, because getLatestDialog is then null.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Writes a text into the dialog on screen and presses its submit button. */
    static void submit(int editId, String text) {
        // Works on the most recently shown dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(editId)).setText(text);
        dialog.findViewById(R.id.buttonSubmit).performClick();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work that the positive tap posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps a button that ignores a tap soon after the last one (within a second, or two for the
     * player), two seconds later: the test's clock starts near zero, a device's does not.
     */
    static void tapLater(View button) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        button.performClick();
    }

    /** Names the user on the stand-in, as a profile edit would. */
    void name(String token, String name) throws Exception {
        run.call("PUT", "/v1/me", token, new JSONObject().put("username", name));
    }

    @Test
    public void likersListShowsWhoLiked() throws Exception {
        JSONObject loquis = poiByAuthor();
        String reader = run.newUser("reader@example.com", "secret2");
        // The reader is named and likes the place through the API before the app starts, so the
        // guest sees one liker.
        name(reader, "Reader");
        run.call("PUT", "/v1/loquis/" + loquis.getInt("id") + "/like", reader, new JSONObject().put("like", true));

        MainActivity main = run.startAsGuest();
        AppRun.waitFor("the home lists", () -> ListDataManager.getInstance().trendList.size() > 0);
        openPoi(main).findViewById(R.id.buttonLikes).performClick();
        AppRun.waitFor("the likers", () -> destination(main) == R.id.userListFragment);
        View users = screen(main).getView();
        // tapRow is used here for its layout of the list, so row 0 exists when it is read below.
        tapRow(users, R.id.recycler_view, 0, 0);
        RecyclerView list = users.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Reader", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void shareOffersTheShareUrl() throws Exception {
        JSONObject loquis = poiByAuthor();
        MainActivity main = run.startAsGuest();
        AppRun.waitFor("the home lists", () -> ListDataManager.getInstance().trendList.size() > 0);
        openPoi(main).findViewById(R.id.buttonShare).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose text must be the place's share_url from the
        // server.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(loquis.getString("share_url"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reportAPoiSendsTheContribution() throws Exception {
        poiByAuthor();
        // A contribution subject on the server fills the report's reason list, and the test waits
        // for the app to load it.
        run.server.addSubject("Wrong position");
        run.newUser("reader@example.com", "secret2");
        MainActivity main = login(run, "reader@example.com", "secret2");
        AppRun.waitFor("the reasons", () -> ListDataManager.getInstance().contributionSubjects.size() > 0);
        openPoi(main).findViewById(R.id.buttonReport).performClick();
        // The report screen is built from the intent that the report button started.
        PoiReportActivity report = Robolectric.buildActivity(PoiReportActivity.class,
            shadowOf(main).getNextStartedActivity()).setup().get();
        assertFalse(report.findViewById(R.id.next).isEnabled());

        // Focusing the reason field opens the reasons dialog.
        report.findViewById(R.id.reasonEditText).requestFocus();
        // Cancelled without a choice, the reasons open again on the next tap.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        report.findViewById(R.id.reasonEditText).requestFocus();
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(reasons.isShowing());
        // Picks the first reason in the list.
        shadowOf(reasons.getListView()).performItemClick(0);
        report.textControlView.editText.setText("The tower is across the square");
        report.findViewById(R.id.next).performClick();
        // The server must receive one contribution, after which the app shows the Success dialog.
        // Confirming that dialog finishes the report.
        AppRun.waitFor("the answer", () -> run.server.contributions().size() == 1);
        AppRun.waitFor("the success message", () -> message().equals(report.getString(R.string.Success)));
        assertEquals("The tower is across the square", run.server.contributions().get(0).optString("content"));
        confirm();
        assertTrue(report.isFinishing());
    }

    /** The comment rows on the POI screen, laid out. */
    static RecyclerView comments(View poi) {
        RecyclerView list = poi.findViewById(R.id.recycle_view_comments);
        // Uses the same fixed layout as tapRow, so the rows have view holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static View commentRow(View poi, int position) {
        return comments(poi).findViewHolderForAdapterPosition(position).itemView;
    }

    static String commentText(View poi, int position) {
        // text_view2 holds the comment's text.
        return ((TextView) commentRow(poi, position).findViewById(R.id.text_view2)).getText().toString();
    }

    /** "Read more" under the comments, tapped while they are still on their way, waits for them. */
    @Test
    public void commentsReadMoreBeforeTheyArrive() throws Exception {
        poiByAuthor();
        run.newUser("reader@example.com", "secret2");
        MainActivity main = login(run, "reader@example.com", "secret2");
        View poi;
        synchronized (run.server) { // a slow answer: the server takes no request meanwhile
            poi = openPoi(main);
            poi.findViewById(R.id.seeallComments).performClick();
        }
        // Once the answer arrives the adapter is set, and the second tap must turn the label into
        // read_less.
        AppRun.waitFor("the comments", () -> comments(poi).getAdapter() != null);
        poi.findViewById(R.id.seeallComments).performClick();
        assertEquals(main.getString(R.string.read_less), ((TextView) poi.findViewById(R.id.seeallComments)).getText().toString());
    }

    @Test
    public void writeReplyLikeReportAndDeleteComments() throws Exception {
        JSONObject loquis = poiByAuthor();
        String path = "/v1/loquis/" + loquis.getInt("id") + "/comments";
        // One comment by the author exists before the reader opens the page.
        run.call("POST", path, authorToken, new JSONObject().put("message", "Built in 1420"));
        run.newUser("reader@example.com", "secret2");
        MainActivity main = login(run, "reader@example.com", "secret2");
        View poi = openPoi(main);
        AppRun.waitFor("the comments", () -> comments(poi).getAdapter() != null && comments(poi).getAdapter().getItemCount() == 1);

        poi.findViewById(R.id.buttonWrite).performClick();
        submit(R.id.editText, "Lovely view");
        // The reader's new comment is listed first.
        AppRun.waitFor("my comment", () -> comments(poi).getAdapter().getItemCount() == 2);
        assertEquals("Lovely view", commentText(poi, 0));

        commentRow(poi, 0).findViewById(R.id.buttonReply).performClick();
        submit(R.id.editText, "Go at sunset");
        // The reply sits right under its parent at position 1, which moves the author's comment to
        // row 2.
        AppRun.waitFor("my reply", () -> comments(poi).getAdapter().getItemCount() == 3);
        assertEquals("Go at sunset", commentText(poi, 1));

        // Row 2 is the author's comment: the reader likes it, then reports it, and the report
        // button is then hidden.
        commentRow(poi, 2).findViewById(R.id.buttonLike).performClick();
        tapLater(commentRow(poi, 2).findViewById(R.id.buttonReport));
        confirm();
        AppRun.waitFor("the report", () -> commentRow(poi, 2).findViewById(R.id.buttonReport).getVisibility() == View.GONE);
        // Read back as the author, entry 1 of the server's comment list must carry the one like.
        JSONObject theirs = ((JSONObject) run.call("GET", path, authorToken, null)).getJSONArray("comments").getJSONObject(1);
        assertEquals(1, theirs.getInt("likes"));

        // Deleting the reader's comment at row 0 takes the count from 3 to 1, so its reply goes
        // with it and only the author's comment is left.
        tapLater(commentRow(poi, 0).findViewById(R.id.buttonDelete));
        confirm();
        AppRun.waitFor("the deletion", () -> comments(poi).getAdapter().getItemCount() == 1);
        assertEquals("Built in 1420", commentText(poi, 0));
    }

    @Test
    public void aCommentThatCannotBeSentSaysSo() throws Exception {
        poiByAuthor();
        run.newUser("reader@example.com", "secret2");
        View poi = openPoi(login(run, "reader@example.com", "secret2"));
        AppRun.waitFor("the comments", () -> comments(poi).getAdapter() != null);
        // The connection is gone when the comment is sent.
        run.stop();
        // With the server stopped, sending fails and the app must show a toast that begins with
        // somethingWrong.
        poi.findViewById(R.id.buttonWrite).performClick();
        submit(R.id.editText, "Lovely view");
        AppRun.waitFor("the app's answer", () -> ShadowToast.getLatestToast() != null);
        // PlaylistJobsTest.toast reads the toast's text from its R.id.textView.
        assertTrue(PlaylistJobsTest.toast().startsWith(poi.getContext().getString(R.string.somethingWrong)));
    }
}
