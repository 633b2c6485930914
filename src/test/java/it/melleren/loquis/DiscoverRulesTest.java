/*
 * Checks three rules behind the discover and listen screens under Robolectric. Each test gets a
 * fresh AppRun in setUp and stops it in tearDown. The first test sets the shared current POI list
 * directly and asks ListDataManager for the next item. The other two create an author, a channel
 * and loquis through AppRun, start the app as a guest and then drive paging or a tap while
 * offline.
 */
package it.melleren.loquis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.Poi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the discover and listen jobs rest on: list paging, auto-advance, offline gating. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverRulesTest {

    /**
     * Made anew before each test and stopped after it, so no test sees another's server data or
     * running app.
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

    /**
     * Builds a Poi from a JSON object with only an id and a name; id 2 gives the name "Loquis 2".
     */
    static Poi poi(int id) throws Exception {
        return new Poi(new JSONObject().put("id", id).put("name", "Loquis " + id));
    }

    @Test
    public void theNextLoquisFollowsTheCurrentListAndWraps() throws Exception {
        Poi a = poi(1), b = poi(2), c = poi(3);
        MellerenManager.getInstance().currentPoiList = new ArrayList<>(List.of(a, b, c));
        ListDataManager lists = ListDataManager.getInstance();
        assertEquals(b, lists.getNextLoquis(a));
        // c is the last item, so the next one wraps round to the first, a.
        assertEquals(a, lists.getNextLoquis(c));
        MellerenManager.getInstance().currentPoiList = null;
        // With no current list there is no next item, and the result is null.
        assertNull(lists.getNextLoquis(a));
    }

    @Test
    public void pageOneReplacesARowAndLaterPagesAppend() throws Exception {
        String author = run.newUser("author@example.com", "secret1");
        JSONObject channel = run.newChannel(author, "Old town");
        run.newLoquis(author, channel, "The clock tower", 45.07, 7.68);
        MainActivity main = run.startAsGuest();
        ListDataManager lists = ListDataManager.getInstance();
        // Page 1 arrives on its own at start-up; waiting for it here gives the later page requests
        // a known starting row of one item.
        AppRun.waitFor("the trending row", () -> lists.trendList.size() == 1);

        // Page 2 (empty: 20 a page) keeps what is shown; page 1 replaces it, with no duplicates.
        run.newLoquis(author, channel, "The old bridge", 45.07, 7.68);
        lists.getTrendItems(main, 2, null);
        // The pause lets any reply to the page-2 request arrive, so the count of 1 shows that page
        // 2 kept the row rather than that it had not answered yet.
        DiscoverJobsTest.settle(1000);
        assertEquals(1, lists.trendList.size());
        lists.getTrendItems(main, 1, null);
        AppRun.waitFor("page 1", () -> lists.trendList.size() == 2);
        // The second pause checks that nothing appended after page 1 replaced the row, which would
        // push the count past 2.
        DiscoverJobsTest.settle(500);
        assertEquals(2, lists.trendList.size());
    }

    @Test
    public void offlineTheHomeTurnsToTheDownloadedChannels() throws Exception {
        String author = run.newUser("author@example.com", "secret1");
        run.newLoquis(author, run.newChannel(author, "Old town"), "The clock tower", 45.07, 7.68);
        MainActivity main = run.startAsGuest();
        DiscoverJobsTest.waitShown(main, "The clock tower");
        // With no active network the app sees itself as offline when the tap happens.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DiscoverJobsTest.tap(AppRun.screen(main).getView().findViewById(R.id.layout_trend), "The clock tower");
        // The tap on a trending loquis opens the downloaded channels screen instead of playing it.
        assertEquals(R.id.offlineChannelsFragment, DiscoverJobsTest.destination(main));
        assertEquals(View.VISIBLE, main.binding.offlineNavView.getVisibility());
        assertEquals(View.GONE, main.binding.navView.getVisibility());
    }
}
