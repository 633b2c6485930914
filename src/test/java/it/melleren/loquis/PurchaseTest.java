package it.melleren.loquis;

import static it.melleren.loquis.ChannelActionsTest.channel;
import static it.melleren.loquis.ChannelActionsTest.locked;
import static it.melleren.loquis.ChannelActionsTest.openChannel;
import static it.melleren.loquis.ChannelActionsTest.rows;
import static it.melleren.loquis.PoiActionsTest.login;
import static it.melleren.loquis.PoiActionsTest.message;
import static it.melleren.loquis.PoiActionsTest.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 28 where Play answers: a premium channel's coupon and a claim on a token the store never
 * confirmed, which the stand-in as the seller's server refuses, and a paid purchase, claimed on the
 * server, that unlocks the channel. Play's answers come from {@link TestBilling}, which only tests
 * install.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestBilling.class, instrumentedPackages = "com.android.billingclient.api.BillingClient$Builder")
public class PurchaseTest {

    AppRun run;
    String reader;
    JSONObject castle;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        TestBilling.pays = false;
        String author = run.newUser("author@example.com", "secret1");
        castle = channel(run, author, "Castle tours", new JSONObject().put("premium", true), "The keep");
        reader = run.newUser("reader@example.com", "secret2");
    }

    @After
    public void tearDown() {
        run.stop();
    }

    View premiumPage() {
        View page = openChannel(login(run, "reader@example.com", "secret2"), "Castle tours");
        AppRun.waitFor("the buy button", () -> page.findViewById(R.id.buyButton).getVisibility() == View.VISIBLE);
        assertEquals("Buy €2.99", ((TextView) page.findViewById(R.id.buyButton)).getText().toString());
        return page;
    }

    boolean bought() throws Exception {
        return ((JSONObject) run.call("GET", "/v1/channels/" + castle.getInt("id"), reader, null)).getBoolean("purchased");
    }

    @Test
    public void couponAndUnconfirmedClaimAreRefused() throws Exception {
        View page = premiumPage();
        page.findViewById(R.id.promoButton).performClick();
        submit(R.id.edt_comment, "FREECASTLE");
        AppRun.waitFor("the coupon's answer", () -> message().equals(page.getContext().getString(R.string.CouponError)));
        assertFalse(bought());
        // A made-up purchase token, which the store never confirmed, buys nothing either.
        try {
            run.call("POST", "/v1/products/channel/" + castle.getInt("id") + "/google_iap/claim", reader, new JSONObject()
                .put("purchase_token", "made-up").put("app_package", "it.melleren.loquis"));
            fail("claim accepted");
        } catch (IllegalStateException refused) {
            assertTrue(refused.getMessage().contains("BAD-PURCHASE"));
        }
        assertFalse(bought());
    }

    @Test
    public void paidPurchaseIsClaimedAndUnlocks() throws Exception {
        TestBilling.pays = true;
        // The store confirms the token that the test's billing hands the app.
        run.server.markPaid("test-token-channel_" + castle.getInt("id"));
        View page = premiumPage();
        page.findViewById(R.id.buyButton).performClick();
        AppRun.waitFor("the claim", () -> page.findViewById(R.id.buyButton).getVisibility() == View.GONE);
        AppRun.waitFor("the unlocked loquis", () -> rows(page).size() == 1 && !locked(page, 0));
        assertTrue(bought());
    }
}
