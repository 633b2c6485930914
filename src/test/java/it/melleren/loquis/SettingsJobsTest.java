/*
 * Checks screens opened from the menus against the AppRun server: notification switches saved on
 * the server, a language choice that refetches home lists in Italian, clearing the play history,
 * web pages, and invite intents. open clicks a menu item on MainActivity and builds the activity
 * from the intent that started it, so each screen gets the real extras. towerIn2Languages seeds
 * one published loquis with English and Italian texts, for the tests that need a language choice
 * or a played loquis. Dialogs, messages and row touches come from NotificationJobsTest; waiting
 * and text gathering come from ProfileJobsTest.
 */
package it.melleren.loquis;

import static it.melleren.loquis.NotificationJobsTest.dialog;
import static it.melleren.loquis.NotificationJobsTest.message;
import static it.melleren.loquis.NotificationJobsTest.touch;
import static it.melleren.loquis.ProfileJobsTest.texts;
import static it.melleren.loquis.ProfileJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.LoquisSettings;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.Poi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 46-50 from the home and profile menus: notification settings, language, history, web pages, invites. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /** Picks a menu item on the screen and opens the activity it starts. */
    static <T extends Activity> T open(MainActivity main, int item, Class<T> type) {
        shadowOf(main).clickMenuItem(item);
        Intent next = shadowOf(main).getNextStartedActivity();
        // If the menu item started nothing, next is null and this line fails with a
        // NullPointerException rather than with a name mismatch.
        assertEquals(type.getName(), next.getComponent().getClassName());
        // setup takes the activity to the resumed state with the menu's intent, so it reads its
        // extras as it would in the app.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** A published loquis with an English and an Italian text; returns it. */
    static JSONObject towerIn2Languages(AppRun run, String token) throws Exception {
        JSONObject channel = ProfileJobsTest.channel(run, token, "Old town");
        // The two locales have different names and descriptions, so a test can tell which language
        // the server answered in.
        JSONArray locales = new JSONArray()
            .put(new JSONObject().put("name", "The clock tower").put("description", "Bells").put("language", "en_US"))
            .put(new JSONObject().put("name", "La torre").put("description", "Campane").put("language", "it_IT"));
        JSONObject l = (JSONObject) run.call("POST", "/studio/v1/loquis", token, new JSONObject()
            .put("channel_id", channel.getInt("id")).put("latitude", 45.07).put("longitude", 7.68).put("locales", locales));
        // Returns the publish call's answer, so callers get the loquis as published, id included.
        return (JSONObject) run.call("PUT", "/studio/v1/loquis/" + l.getInt("id") + "/publish", token, new JSONObject());
    }

    @Test
    public void notificationSettingsAreSaved() throws Exception {
        String me = run.newUser("marta@example.com", "secret1");
        MainActivity main = run.login("marta@example.com", "secret1");
        NotificationSettingsActivity screen = open(main, R.id.navigation_notificationsetting, NotificationSettingsActivity.class);
        ((Switch) screen.findViewById(R.id.swLike)).setChecked(false);
        screen.findViewById(R.id.next).performClick();
        until("the success message", () -> dialog() != null);
        assertEquals(screen.getString(R.string.Success), message(dialog()));
        JSONObject push = (JSONObject) run.call("GET", "/v1/push/fcm/settings", me, null);
        // The server stores each setting as 0 or 1: the switch turned off reads 0, and the
        // untouched follower switch still reads 1.
        assertEquals(0, push.getInt("new_like"));
        assertEquals(1, push.getInt("new_follower"));
        // Confirming the success dialog closes the screen once the looper has run the click's
        // work.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void languageChangesWhatIsShownAndSpoken() throws Exception {
        towerIn2Languages(run, run.newUser("author@example.com", "secret2"));
        // The guest start skips login; the seeded loquis is the only item the server can return
        // for the trend list.
        MainActivity main = run.startAsGuest();
        ListDataManager lists = ListDataManager.getInstance();
        // The server's list (English first) has replaced the two seeded defaults (Italian first).
        until("the languages", () -> lists.languageList.size() == 2 && lists.languageList.get(0).code.equals("en_US")
            && lists.trendList.size() == 1);
        LanguageActivity screen = open(main, R.id.menu_languagesetting, LanguageActivity.class);
        RecyclerView rows = screen.findViewById(R.id.recycler_view);
        until("the rows", () -> rows.getChildCount() == 2);
        // The row touched is the one showing the Italian entry's name, found by that name's index
        // in the rows' texts; touching it already changes the stored language, before Save is
        // pressed.
        touch(rows, texts(rows).indexOf(lists.languageList.stream().filter(l -> l.code.equals("it_IT")).findFirst().get().name), false);
        assertEquals("it_IT", LoquisSettings.getInstance().getLanguage());
        // Save closes the screen at once.
        screen.findViewById(R.id.buttonSave).performClick();
        assertTrue(screen.isFinishing());

        // A pull on the home screen: SwipeRefreshLayout hands the gesture to its listener.
        java.lang.reflect.Field pull = main.swipeRefreshLayout.getClass().getDeclaredField("mListener");
        pull.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) pull.get(main.swipeRefreshLayout)).onRefresh();
        // The refresh fetches the trend list again in the chosen language, so the loquis comes
        // back with its Italian name and language code.
        until("the Italian text", () -> lists.trendList.size() == 1 && ((Poi) lists.trendList.get(0)).name.equals("La torre"));
        assertEquals("it_IT", ((Poi) lists.trendList.get(0)).language);
    }

    @Test
    public void clearHistoryEmptiesItOnTheServer() throws Exception {
        JSONObject tower = towerIn2Languages(run, run.newUser("author@example.com", "secret2"));
        String me = run.newUser("marta@example.com", "secret1");
        // Playing the loquis through the API puts it into the user's recent list before login.
        run.call("PUT", "/v1/loquis/" + tower.getInt("id") + "/play", me, new JSONObject());
        MainActivity main = run.login("marta@example.com", "secret1");
        shadowOf(main).clickMenuItem(R.id.navigation_resethistory);
        assertEquals(main.getString(R.string.AskDeleteHistory), message(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's recent list is read only after the host activity has finished, once
        // confirming the dialog has led to that.
        until("the host closed", main::isFinishing);
        assertEquals(0, ((JSONArray) run.call("GET", "/v1/loquis?filter=recent", me, null)).length());
    }

    @Test
    public void helpTermsPrivacyAndSettingsShowTheirPages() throws Exception {
        run.newUser("marta@example.com", "secret1");
        MainActivity main = run.login("marta@example.com", "secret1");
        WebActivity faq = open(main, R.id.nav_faq, WebActivity.class);
        // The FAQ page is checked by the URL its WebView last loaded; terms and privacy are
        // checked only by the url extra of their intents.
        assertEquals("https://www.audioguide.example/en/faq", shadowOf((WebView) faq.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(open(main, R.id.nav_terms, WebActivity.class).getIntent().getStringExtra("url").endsWith("/en/tos"));
        assertTrue(open(main, R.id.nav_privacy, WebActivity.class).getIntent().getStringExtra("url").contains("privacy-policy"));

        main.findViewById(R.id.profileContainerFragment).performClick();
        // The release text shown on the profile's pages must also appear on the settings screen.
        until("the profile", () -> texts(main.findViewById(R.id.viewpager)).contains("Release 3.2.5.13089"));
        SettingMenuActivity settings = open(main, R.id.nav_settings, SettingMenuActivity.class);
        assertTrue(texts(settings.getWindow().getDecorView()).contains("Release 3.2.5.13089"));
    }

    @Test
    public void inviteFriendsByMailSmsAndShare() {
        MainActivity main = run.startAsGuest();
        shadowOf(main).clickMenuItem(R.id.nav_inviteFriendsEmail);
        // The mail and social invites start a wrapper intent that carries the real intent under
        // EXTRA_INTENT, as a chooser does; the SMS invite is started directly with an sms: URI.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        // All three invites carry MellerenManager's web address as their text.
        assertEquals(MellerenManager.mellerenWWWUrl, mail.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(main).clickMenuItem(R.id.nav_inviteFriendsSMS);
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        assertEquals(MellerenManager.mellerenWWWUrl, sms.getStringExtra("sms_body"));

        shadowOf(main).clickMenuItem(R.id.nav_inviteFriendsSocial);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(MellerenManager.mellerenWWWUrl, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
