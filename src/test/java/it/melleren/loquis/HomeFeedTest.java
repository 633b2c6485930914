package it.melleren.loquis;

import static org.junit.Assert.assertEquals;

import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.Poi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home screen's rows come from the backend: a loquis another user publishes shows in them. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void guestSeesPublishedLoquisOnHome() throws Exception {
        String author = run.newUser("author@example.com", "secret1");
        JSONObject channel = run.newChannel(author, "Old town");
        run.newLoquis(author, channel, "The clock tower", 45.07, 7.68);

        run.startAsGuest();
        ListDataManager lists = ListDataManager.getInstance();
        AppRun.waitFor("the trending row", () -> lists.trendList.size() > 0);
        assertEquals("The clock tower", ((Poi) lists.trendList.get(0)).name);
    }
}
