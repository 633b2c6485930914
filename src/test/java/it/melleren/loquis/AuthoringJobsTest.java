/*
 * Runs the authoring flows end to end: recording and publishing a POI through the six-page wizard,
 * saving and editing drafts, and creating, editing and deleting channels. Helpers drive the app's
 * views as a user would. Gallery picks, location and recorded audio are supplied through
 * Robolectric shadows. The results are checked on the server through its studio and public APIs.
 * setUp gives the author one channel and one published loquis. Because of the layout helpers, only
 * rows that fit a 1080×1920 screen are ever seen by the assertions.
 */
package it.melleren.loquis;

import static it.melleren.loquis.PoiActionsTest.login;
import static it.melleren.loquis.AppRun.screen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import androidx.viewpager2.widget.ViewPager2;

import it.melleren.loquis.ui.addloquis.NewLoquisActivity;
import it.melleren.loquis.ui.profile.MyLoquisFragment;


import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 39-41: record and publish a POI, the author's drafts and published POIs, the author's channels. */
@RunWith(RobolectricTestRunner.class)
public class AuthoringJobsTest {

    /**
     * A new run per test, stopped in tearDown.
     */
    AppRun run;
    /**
     * The author's auth token, used for every studio call that checks what the app saved.
     */
    String author;
    /**
     * The author's only channel; the wizard presets it, and the published POI must carry its id.
     */
    JSONObject channel;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        author = run.newUser("author@example.com", "secret1");
        // Made with a locale in the app's language, so it shows under the author's channels.
        channel = myChannel(run, author, "Old town");
        // A published loquis already exists, so the author's lists are not empty when the tests
        // start.
        run.newLoquis(author, channel, "The clock tower", 45.07, 7.68);
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /**
     * Grants both location permissions and sets a last GPS fix at 45.0712, 7.6834; the published
     * POI's latitude is later checked against 45.0712.
     */
    static void allowLocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, DiscoverJobsTest.at(45.0712, 7.6834));
    }

    /** The Create tab. */
    static View createTab(MainActivity main) {
        // Switches the bottom navigation to Create and lets the main looper run so the fragment's
        // view exists before it is returned.
        main.binding.navView.setSelectedItemId(R.id.addLoquisFragment);
        DiscoverJobsTest.settle(200);
        return screen(main).getView();
    }

    /** The texts a list on screen shows, once laid out. */
    static List<String> shown(View root, int listId) {
        // A RecyclerView creates rows only during layout, so the list is measured and laid out at
        // a fixed 1080×1920 first; without this getChildCount is 0, and rows past that height are
        // never counted.
        RecyclerView list = root.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts(list.getChildAt(i), out);
        return out;
    }

    /** Taps the row of the list that shows the text, on the view the row takes taps on. */
    static void tapRow(View root, int listId, String text, int buttonId) {
        // Lays the list out first so its rows exist.
        shown(root, listId);
        RecyclerView list = root.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> row = new ArrayList<>();
            texts(list.getChildAt(i), row);
            // Every row that contains the text is tapped, not only the first, so a title that
            // appears twice would fire two taps.
            if (row.contains(text))
                list.getChildAt(i).findViewById(buttonId).performClick();
        }
        // Gives the tap's navigation or dialog time to run before the caller continues.
        DiscoverJobsTest.settle(300);
    }

    /** The texts bound in a row (some row layouts keep the name hidden under the picture). */
    static void texts(View v, List<String> out) {
        // Walks the tree depth first and ignores visibility, so hidden text views are included.
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** Taps a record button (home or Create tab): the wizard's first page. */
    static NewLoquisActivity openWizard(MainActivity main, View button) {
        // Robolectric records a started activity without running it, so the intent is checked and
        // the wizard is built from it by hand.
        button.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NewLoquisActivity.class.getName(), next.getComponent().getClassName());
        NewLoquisActivity wizard = Robolectric.buildActivity(NewLoquisActivity.class, next).setup().get();
        DiscoverJobsTest.settle(300);
        return wizard;
    }

    static View page(Activity wizard) {
        ViewPager2 pager = wizard.findViewById(R.id.viewpager);
        // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, which by
        // default equals the position; this finds the fragment on screen.
        return ((NewLoquisActivity) wizard).getSupportFragmentManager().findFragmentByTag("f" + pager.getCurrentItem()).getView();
    }

    static void next(Activity wizard) {
        // Taps the current page's next button and settles, which moves the pager one page.
        page(wizard).findViewById(R.id.nextForm).performClick();
        DiscoverJobsTest.settle(100);
    }

    /** A picture as the gallery app hands it back: a content URI. */
    static Uri picture(AppRun run) throws Exception {
        // The bytes come from the server's /static image and are registered under this content
        // URI, so the app's ContentResolver reads them when the pick returns it.
        Uri uri = Uri.parse("content://media/external/images/media/1");
        try (InputStream in = new URL(run.server.url() + "/static?w=8&h=8").openStream()) {
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new java.io.ByteArrayInputStream(in.readAllBytes()));
        }
        return uri;
    }

    /** A channel of the author's in the app's language, as NewChannelActivity makes it. */
    static JSONObject myChannel(AppRun run, String token, String name) throws Exception {
        // The locale is en_US, the app's language here; the wizard's preset channel is this one.
        JSONObject locale = new JSONObject().put("language", "en_US").put("name", name).put("description", name);
        return (JSONObject) run.call("POST", "/studio/v1/channels", token, new JSONObject().put("name", name)
            .put("color", "3366cc").put("locales", new JSONArray().put(locale)));
    }

    /** Fills the six pages: title, a recorded take, the place, a gallery picture, a link; the channel is preset. */
    static void fillWizard(AppRun run, NewLoquisActivity wizard, String title, byte[] take) throws Exception {
        ((EditText) page(wizard).findViewById(R.id.titleEditText)).setText(title);
        ((EditText) page(wizard).findViewById(R.id.textControlView).findViewById(R.id.editText)).setText("Told by its author");
        // Page 0, title and description, is done.
        next(wizard);

        // The take file is written between the record and stop taps, so the file exists by the
        // time stopping is handled.
        page(wizard).findViewById(R.id.buttonRecord).performClick();
        // MediaRecorder is shadowed: the take is written where the recorder was told to, as the device would.
        Files.write(new File(wizard.getExternalFilesDir(null), "loquis_unnamed.mp4").toPath(), take);
        page(wizard).findViewById(R.id.buttonStop).performClick();
        DiscoverJobsTest.settle(100);
        // The first next leaves the recording page; the second skips the place page, which keeps
        // the location already known.
        next(wizard);
        next(wizard);

        // Registers a gallery activity with an ACTION_GET_CONTENT image filter, so the app's pick
        // intent resolves; receiveResult then returns the registered picture URI to the wizard.
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addDataType("image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(wizard.getPackageManager()).addActivityIfNotPresent(new ComponentName("gallery", "gallery.Pick"));
        shadowOf(wizard.getPackageManager()).addIntentFilterForActivity(new ComponentName("gallery", "gallery.Pick"), filter);
        page(wizard).findViewById(R.id.buttonShowGallery).performClick();
        Intent pick = shadowOf(wizard).getNextStartedActivityForResult().intent;
        shadowOf(wizard).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(run)));
        next(wizard);

        ((EditText) page(wizard).findViewById(R.id.linkEditText)).setText("https://tower.example");
        // The last page, with the publish and draft buttons, is now on screen.
        next(wizard);
        // The publish and draft buttons ignore taps in the first 3 s of the device's uptime.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
    }

    /** The stand-in's copy of the author's POI of that name, as the studio lists it. */
    JSONObject stored(String status, String name) throws Exception {
        // Searches the author's studio list with the given status by exact name; null means no
        // match, which tests use to prove something was not saved or was deleted.
        JSONArray mine = (JSONArray) run.call("GET", "/studio/v1/loquis?status=" + status, author, null);
        for (int i = 0; i < mine.length(); i++)
            if (mine.getJSONObject(i).getString("name").equals(name))
                return mine.getJSONObject(i);
        return null;
    }

    /**
     * Downloads a URL the server reported, for byte comparison.
     */
    static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void recordAndPublishANewPoi() throws Exception {
        // Granted first, so the POI is saved with the fixed GPS position.
        allowLocation();
        MainActivity main = login(run, "author@example.com", "secret1");
        View create = createTab(main);
        NewLoquisActivity wizard = openWizard(main, create.findViewById(R.id.buttonRecord));
        // A take over 5 MiB goes up in two parts.
        byte[] take = new byte[5 * 1024 * 1024 + 1000];
        // A repeating byte pattern, so a part that is lost, doubled or out of order fails the
        // byte-for-byte comparison below.
        for (int i = 0; i < take.length; i++)
            take[i] = (byte) (i % 251);
        fillWizard(run, wizard, "The old gate", take);
        page(wizard).findViewById(R.id.publishForm).performClick();
        // The wizard finishes only once saving is done.
        AppRun.waitFor("the saved POI", wizard::isFinishing);
        // The Create tab's published list must show the new title; published POIs are listed as
        // status approved.
        AppRun.waitFor("the published list", () -> shown(create, R.id.recycle_view_myloquis2).contains("The old gate"));

        JSONObject poi = stored("approved", "The old gate");
        assertEquals(channel.getInt("id"), poi.getInt("channel_id"));
        assertEquals("https://tower.example", poi.getString("link"));
        // 45.0712 is the last fix set by allowLocation, compared with a tolerance of 1e-4.
        assertEquals(45.0712, poi.getDouble("latitude"), 1e-4);
        // The uploaded audio, 5,243,880 bytes, must match the take exactly.
        assertArrayEquals(take, fetch(poi.getString("audio")));
        // The stored picture is checked only by its first byte, 0xFF.
        assertEquals((byte) 0xFF, fetch(poi.getString("picture"))[0]);
        // Others see it.
        String reader = run.newUser("reader@example.com", "secret2");
        // Another user can read the published POI through the public API.
        JSONObject seen = (JSONObject) run.call("GET", "/v1/loquis/" + poi.getInt("id"), reader, null);
        assertEquals("Told by its author", seen.getString("description"));
    }

    @Test
    public void draftsEditingAndDeletingOwnPois() throws Exception {
        MainActivity main = login(run, "author@example.com", "secret1");
        View create = createTab(main);
        // The microphone button opens the same wizard as the record button.
        NewLoquisActivity wizard = openWizard(main, create.findViewById(R.id.buttonMicrophone));
        fillWizard(run, wizard, "The gate draft", "a short take".getBytes());
        page(wizard).findViewById(R.id.draftForm).performClick();
        AppRun.waitFor("the saved draft", wizard::isFinishing);
        AppRun.waitFor("the drafts", () -> shown(create, R.id.recycle_view_myloquis).contains("The gate draft"));
        // The draft must not appear in the published list.
        assertFalse(shown(create, R.id.recycle_view_myloquis2).contains("The gate draft"));
        int id = stored("draft", "The gate draft").getInt("id");
        String reader = run.newUser("reader@example.com", "secret2");
        // Others cannot read a draft: the server does not answer "ok", so call throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> run.call("GET", "/v1/loquis/" + id, reader, null));

        // Edit the draft and publish it: it moves to the published list.
        tapRow(create, R.id.recycle_view_myloquis, "The gate draft", R.id.buttonEdit);
        // The edit tap starts the wizard, which is built by hand as in openWizard, loaded with the
        // draft.
        wizard = Robolectric.buildActivity(NewLoquisActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        DiscoverJobsTest.settle(300);
        EditText title = page(wizard).findViewById(R.id.titleEditText);
        assertEquals("The gate draft", title.getText().toString());
        title.setText("The west gate");
        // Five next taps go from page 0 to page 5, the last of the six pages.
        for (int i = 0; i < 5; i++)
            next(wizard);
        // Waits out the 3 s in which the publish button ignores taps.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        page(wizard).findViewById(R.id.publishForm).performClick();
        AppRun.waitFor("the published POI", () -> shown(create, R.id.recycle_view_myloquis2).contains("The west gate"));
        // After publishing, the old draft title leaves the drafts list.
        AppRun.waitFor("the drafts", () -> !shown(create, R.id.recycle_view_myloquis).contains("The gate draft"));
        // The same id is now public, with the description entered when the draft was made.
        assertEquals("Told by its author", ((JSONObject) run.call("GET", "/v1/loquis/" + id, reader, null)).getString("description"));

        // The profile's "my loquis" lists it too.
        AccountJobsTest.openProfile(main).findViewById(R.id.buttonMyLoquis).performClick();
        // MyLoquisFragment is looked up among the nav host's child fragments, and its view must
        // exist before its list is read.
        AppRun.waitFor("my loquis", () -> main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
            .getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MyLoquisFragment && f.getView() != null
            && shown(f.getView(), R.id.recycler_view).contains("The west gate")));

        // Delete it.
        View tab = createTab(main);
        // A fresh Create tab view, since the earlier one was left when the profile was opened.
        AppRun.waitFor("the published list", () -> shown(tab, R.id.recycle_view_myloquis2).contains("The west gate"));
        tapRow(tab, R.id.recycle_view_myloquis2, "The west gate", R.id.buttonDelete);
        // Deleting asks for confirmation; confirm accepts it.
        PoiActionsTest.confirm();
        AppRun.waitFor("the deletion", () -> !shown(tab, R.id.recycle_view_myloquis2).contains("The west gate"));
        // After deletion the studio list no longer has the POI.
        assertEquals(null, stored("approved", "The west gate"));
    }

    /** A turn of the device rebuilds the wizard: what was typed is still saved. */
    @Test
    public void wizardKeepsItsInputWhenRecreated() throws Exception {
        // Runs without location permission and saves a draft, not a publish.
        MainActivity main = login(run, "author@example.com", "secret1");
        View create = createTab(main);
        create.findViewById(R.id.buttonMicrophone).performClick();
        ActivityController<NewLoquisActivity> controller =
            Robolectric.buildActivity(NewLoquisActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        DiscoverJobsTest.settle(300);
        ((EditText) page(controller.get()).findViewById(R.id.titleEditText)).setText("The turned gate");
        // recreate destroys and rebuilds the activity as a configuration change does; the title
        // typed before it must survive in the saved draft.
        NewLoquisActivity wizard = controller.recreate().get();
        DiscoverJobsTest.settle(300);
        // From page 0 to the last page, where the draft button is.
        for (int i = 0; i < 5; i++)
            next(wizard);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        page(wizard).findViewById(R.id.draftForm).performClick();
        AppRun.waitFor("the saved draft", wizard::isFinishing);
        // The server holds a draft with the title typed before the rebuild.
        assertTrue(stored("draft", "The turned gate") != null);
    }

    /** Profile tab, then its Channels page. */
    static View channelsTab(MainActivity main) {
        // Opens the profile tab; tab index 1 of its TabLayout is the Channels page.
        main.binding.navView.setSelectedItemId(R.id.profileContainerFragment);
        DiscoverJobsTest.settle(100);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        DiscoverJobsTest.settle(300);
        // Returns the root view, so callers can reach both the channel list and the add button.
        return main.findViewById(R.id.recycle_view_mychannels).getRootView();
    }

    /** Picks a picture from the gallery on a screen that asks for one. */
    static void pickPicture(AppRun run, Activity screen, View button) throws Exception {
        // Same gallery setup as in fillWizard: the registered activity and filter let the pick
        // intent resolve, and receiveResult delivers the picture URI.
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addDataType("image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName gallery = new ComponentName("gallery", "gallery.Pick");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(gallery, filter);
        button.performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(run)));
    }

    /** Fills the channel form; the colour is the picker's swatch at that position. */
    static void fillChannel(NewChannelActivity form, String title, String tags, int swatch) {
        ((EditText) form.findViewById(R.id.titleEditText)).setText(title);
        ((EditText) form.findViewById(R.id.textControlView).findViewById(R.id.editText)).setText("Walks by " + title);
        ((EditText) form.findViewById(R.id.tagsEditText)).setText(tags);
        ((EditText) form.findViewById(R.id.linkEditText)).setText("https://walks.example");
        // Focusing the colour field opens the colour picker dialog; the swatch is clicked in the
        // latest dialog's view tree.
        form.findViewById(R.id.colorEditText).requestFocus();
        assertTrue(clickSwatch(ShadowDialog.getLatestDialog().getWindow().getDecorView(), swatch));
    }

    /**
     * Clicks the child at that position in the first GridLayout found depth first; false means no
     * grid was found, which fails the caller's assertTrue.
     */
    static boolean clickSwatch(View v, int position) {
        if (v instanceof android.widget.GridLayout) {
            ((ViewGroup) v).getChildAt(position).performClick();
            return true;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (clickSwatch(((ViewGroup) v).getChildAt(i), position))
                    return true;
        return false;
    }

    /** Saves the form and accepts the success message; the form closes. */
    static void saveChannel(MainActivity main, NewChannelActivity form) {
        // Waits until the latest dialog shows the Success text, accepts it, then passes the form's
        // result back to the main screen.
        form.findViewById(R.id.next).performClick();
        AppRun.waitFor("the saved channel", () -> ShadowDialog.getLatestDialog() != null
            && form.getString(R.string.Success).equals(DiscoverJobsTest.lastAlert()));
        PoiActionsTest.confirm();
        PlaylistJobsTest.returnResult(main, form);
    }

    @Test
    public void createEditAndDeleteAChannel() throws Exception {
        MainActivity main = login(run, "author@example.com", "secret1");
        View page = channelsTab(main);
        // The edit button on the channels page starts a new-channel form for result.
        page.findViewById(R.id.buttonEdit).performClick();
        NewChannelActivity form = PlaylistJobsTest.startedForResult(main, NewChannelActivity.class);
        pickPicture(run, form, form.findViewById(R.id.photoControlView).findViewById(R.id.buttonGallery));
        fillChannel(form, "River walks", "river,bridges", 3);
        // Swatch 3 fills the field with #008aab; the server stores it without the '#' (see below).
        assertEquals("#008aab", ((EditText) form.findViewById(R.id.colorEditText)).getText().toString());
        saveChannel(main, form);
        AppRun.waitFor("my channels", () -> shown(page, R.id.recycle_view_mychannels).contains("River walks"));
        JSONObject made = (JSONObject) ((JSONArray) run.call("GET", "/studio/v1/channels?query=river", author, null)).get(0);
        JSONObject locale = made.getJSONArray("locales").getJSONObject(0);
        assertEquals("008aab", made.getString("color"));
        // Comma-separated tags are stored as a JSON array, in order.
        assertEquals("[\"river\",\"bridges\"]", locale.getJSONArray("tags").toString());
        assertEquals("https://walks.example", made.getString("link"));
        // The stored picture is checked only by its first byte, 0xFF.
        assertEquals((byte) 0xFF, fetch(made.getString("picture"))[0]);

        // Edit it from its page's menu: a new picture, title and colour.
        tapRow(page, R.id.recycle_view_mychannels, "River walks", R.id.buttonView);
        shadowOf(main).clickMenuItem(R.id.edit);
        form = PlaylistJobsTest.startedForResult(main, NewChannelActivity.class);
        // The edit form opens with the channel's current title.
        assertEquals("River walks", ((EditText) form.findViewById(R.id.titleEditText)).getText().toString());
        pickPicture(run, form, form.findViewById(R.id.photoControlView).findViewById(R.id.buttonGallery));
        fillChannel(form, "Canal walks", "canals", 0);
        saveChannel(main, form);
        // After saving, the channel page on screen shows the new title.
        assertTrue(DiscoverJobsTest.texts(screen(main).getView()).contains("Canal walks"));
        made = (JSONObject) run.call("GET", "/v1/channels/" + made.getInt("id"), author, null);
        assertEquals("Canal walks", made.getJSONArray("locales").getJSONObject(0).getString("name"));
        // The colour stored for swatch 0.
        assertEquals("46916B", made.getString("color"));

        // Delete it.
        shadowOf(main).clickMenuItem(R.id.edit);
        form = PlaylistJobsTest.startedForResult(main, NewChannelActivity.class);
        // Delete is on the same form; it asks for confirmation, and the form finishes once
        // deletion is done.
        form.findViewById(R.id.delete).performClick();
        PoiActionsTest.confirm();
        NewChannelActivity deleting = form;
        AppRun.waitFor("the deletion", deleting::isFinishing);
        PlaylistJobsTest.returnResult(main, form);
        // After the result is returned, the app is back on the profile container.
        assertEquals(R.id.profileContainerFragment, PoiActionsTest.destination(main));
        // A studio search for the new name finds nothing.
        assertEquals(0, ((JSONArray) run.call("GET", "/studio/v1/channels?query=canal", author, null)).length());
    }

    @Test
    public void editAChannelKeepingItsPicture() throws Exception {
        // The picture is set to a server URL directly through the API before the app loads the
        // channel.
        String picture = run.server.url() + "/static?w=8&h=8";
        run.call("PUT", "/studio/v1/channels/" + channel.getInt("id"), author, new JSONObject().put("picture", picture));
        MainActivity main = login(run, "author@example.com", "secret1");
        View page = channelsTab(main);
        AppRun.waitFor("my channels", () -> shown(page, R.id.recycle_view_mychannels).contains("Old town"));
        tapRow(page, R.id.recycle_view_mychannels, "Old town", R.id.buttonView);
        shadowOf(main).clickMenuItem(R.id.edit);
        NewChannelActivity form = PlaylistJobsTest.startedForResult(main, NewChannelActivity.class);
        ((EditText) form.findViewById(R.id.titleEditText)).setText("New town");
        // Only the title changes; saving must keep the existing picture URL rather than clear or
        // replace it.
        saveChannel(main, form);
        JSONObject made = (JSONObject) run.call("GET", "/v1/channels/" + channel.getInt("id"), author, null);
        assertEquals("New town", made.getJSONArray("locales").getJSONObject(0).getString("name"));
        assertEquals(picture, made.getString("picture"));
    }

    /** The mistakes the forms check for, each with its message; nothing reaches the stand-in. */
    @Test
    public void formMistakesShowTheirMessages() throws Exception {
        MainActivity main = login(run, "author@example.com", "secret1");
        // Recording from the home screen needs location permission.
        screen(main).getView().findViewById(R.id.buttonRecord).performClick();
        // Without location permission, the record tap shows the location usage message instead of
        // opening the wizard.
        assertEquals(main.getString(R.string.NSLocationWhenInUseUsageDescription), DiscoverJobsTest.lastAlert());
        allowLocation();
        NewLoquisActivity wizard = openWizard(main, screen(main).getView().findViewById(R.id.buttonRecord));
        // The two-letter title "Ab" passes through every page but is rejected at publish.
        fillWizard(run, wizard, "Ab", "a take".getBytes());
        page(wizard).findViewById(R.id.publishForm).performClick();
        DiscoverJobsTest.settle(200);
        assertEquals(wizard.getString(R.string.BAD_NAME), PlaylistJobsTest.toast());
        // After the BAD_NAME message, the pager goes back to page 0, where the title is entered.
        assertEquals(0, ((ViewPager2) wizard.findViewById(R.id.viewpager)).getCurrentItem());
        // Nothing was saved, not even as a draft.
        assertEquals(null, stored("draft", "Ab"));

        View page = channelsTab(main);
        page.findViewById(R.id.buttonEdit).performClick();
        NewChannelActivity form = PlaylistJobsTest.startedForResult(main, NewChannelActivity.class);
        fillChannel(form, "Lakes", "lakes", 1);
        // Saving without a picture shows AddArt.
        form.findViewById(R.id.next).performClick();
        assertEquals(form.getString(R.string.AddArt), PlaylistJobsTest.toast());
        pickPicture(run, form, form.findViewById(R.id.photoControlView).findViewById(R.id.buttonGallery));
        ((EditText) form.findViewById(R.id.colorEditText)).setText("blue");
        form.findViewById(R.id.next).performClick();
        assertEquals(form.getString(R.string.chooseColor), PlaylistJobsTest.toast());
        DiscoverJobsTest.settle(200);
        // None of the refused saves created a channel.
        assertEquals(0, ((JSONArray) run.call("GET", "/studio/v1/channels?query=lakes", author, null)).length());
    }
}
