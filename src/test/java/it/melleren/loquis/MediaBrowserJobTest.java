/*
 * Runs the app's media browser path from start to end. It creates a user, a channel and two
 * published POIs through AppRun's server calls, simulates a GPS fix beside them, starts the app as
 * a guest and waits until ListDataManager's near list holds both. It then resolves and binds
 * MediaPlaybackService as a car's browser would, checks the root and its three children, and lists
 * the near items. Finally it plays the first item by calling the session's callback directly, and
 * reads the text-to-speech shadow's record to check that both POIs are spoken in queue order.
 */
package it.melleren.loquis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import it.melleren.loquis.audio.MediaPlaybackService;
import it.melleren.loquis.audio.MediaSessionEx;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.SpeechManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** A media browser (a car's screen) browses the app's lists through MediaPlaybackService and plays from them. */
@RunWith(RobolectricTestRunner.class)
public class MediaBrowserJobTest {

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
    public void browserListsNearPoisAndPlaysOne() throws Exception {
        // The returned string is used as the author's token in the server calls below.
        String author = run.newUser("author@example.com", "secret1");
        JSONObject channel = run.newChannel(author, "Old town");
        // Both POIs share the fix's longitude: 0.0001 and 0.0002 degrees of latitude put them
        // about 11 m and 22 m north of the fix at 45.07.
        loquis(author, channel, "The clock tower", 45.0701);
        loquis(author, channel, "The bridge", 45.0702);
        Application app = RuntimeEnvironment.getApplication();
        // Marks English as available in the speech shadow, so an engine asking for the English
        // locale of these POIs finds it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        // Granted before the app starts, so the app may read the fix simulated below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.07);
        here.setLongitude(7.68);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        run.startAsGuest();
        // Waiting here means both POIs are already loaded when the browser later asks for the near
        // list.
        AppRun.waitFor("the near list", () -> ListDataManager.getInstance().nearList.size() == 2);

        // The browser binds to the service the manifest declares for its intent.
        Intent browse = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setPackage(app.getPackageName());
        // Checks the manifest: the browser-service action, limited to this package, must resolve
        // to MediaPlaybackService.
        assertEquals(MediaPlaybackService.class.getName(),
            app.getPackageManager().resolveService(browse, 0).serviceInfo.name);
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class, browse).create().get();
        ComponentName name = new ComponentName(app, MediaPlaybackService.class);
        // The service is built and created by hand, and its binder is registered under its
        // component name, so the browser's bind reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(browse));
        // The connection callback is empty and the root hints are null; the test polls isConnected
        // instead of waiting on the callback.
        MediaBrowserCompat browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        AppRun.waitFor("the connection", browser::isConnected);
        assertEquals("Loquis", browser.getRoot());

        List<String> root = children(browser, "Loquis");
        // assertEquals compares lists in order, so the root's children must come in exactly this
        // order.
        assertEquals(List.of("near", "mostliked", "events"), root);
        List<MediaBrowserCompat.MediaItem> near = new ArrayList<>();
        // Unlike children(), this subscription stays open and keeps whole items, because the
        // titles and media ids are needed further on.
        browser.subscribe("near", new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                near.addAll(children);
            }
        });
        AppRun.waitFor("the near items", () -> !near.isEmpty());
        List<String> titles = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : near)
            titles.add(item.getDescription().getTitle() + (item.isPlayable() ? "" : " (not playable)"));
        // Sorted, so the check does not depend on the order in which the service returns the
        // items.
        assertEquals(List.of("The bridge", "The clock tower"), titles.stream().sorted().toList());

        // Robolectric's MediaSession has no session service to carry a controller's command: the
        // test hands the car's "play this item" to the session's callback as that service would.
        MediaSessionCompat session = MediaSessionEx.getInstance().session;
        // Equal tokens show that the browser's controller talks to this singleton session.
        assertEquals(session.getSessionToken(), browser.getSessionToken());
        // The callback the service set on the session is reached through reflection: first the
        // private mImpl field, then its getCallback method.
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        impl.setAccessible(true);
        java.lang.reflect.Method getCallback = impl.getType().getMethod("getCallback");
        getCallback.setAccessible(true);
        MediaSessionCompat.Callback callback = (MediaSessionCompat.Callback) getCallback.invoke(impl.get(session));
        // Plays the first near item by its media id, with no extras.
        callback.onPlayFromMediaId(near.get(0).getMediaId(), null);
        TextToSpeech tts = SpeechManager.getInstance(app).tts;
        AppRun.waitFor("speech", () -> {
            // While nothing has been spoken yet, the loop reports a successful init to the
            // engine's listener, and waitFor repeats this until some text is recorded.
            if (shadowOf(tts).getLastSpokenText() == null)
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            return shadowOf(tts).getLastSpokenText() != null;
        });
        // The engine reports each text done at once, so the session goes on to the next item in the queue.
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        // Index 0 is the text for the item that was played, and index 1 is the text for the next
        // near item in the queue; each one starts with its title.
        assertTrue(spoken.toString(), spoken.get(0).startsWith(near.get(0).getDescription().getTitle().toString()));
        assertTrue(spoken.toString(), spoken.get(1).startsWith(near.get(1).getDescription().getTitle().toString()));
    }

    /** A published loquis with an English text, as the app's editor makes it. */
    void loquis(String token, JSONObject channel, String name, double lat) throws Exception {
        JSONObject locale = new JSONObject().put("language", "en").put("name", name).put("description", "About " + name);
        // Creates the POI in the given channel at the given latitude and the fixed longitude 7.68;
        // the server's reply carries the new id.
        JSONObject made = (JSONObject) run.call("POST", "/studio/v1/loquis", token, new JSONObject().put("channel_id", channel.getInt("id"))
            .put("latitude", lat).put("longitude", 7.68).put("locales", new org.json.JSONArray().put(locale)));
        // The POI is published with an empty body; the test expects both published POIs to appear
        // in the near list.
        run.call("PUT", "/studio/v1/loquis/" + made.getInt("id") + "/publish", token, new JSONObject());
    }

    /**
     * Subscribes to parent, waits until its children arrive, unsubscribes, and returns their media
     * ids in the order they were delivered. A parent with no children never meets the wait's
     * condition.
     */
    static List<String> children(MediaBrowserCompat browser, String parent) {
        List<String> ids = new ArrayList<>();
        browser.subscribe(parent, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                for (MediaBrowserCompat.MediaItem item : children)
                    ids.add(item.getMediaId());
            }
        });
        AppRun.waitFor(parent + "'s children", () -> !ids.isEmpty());
        // Unsubscribing before returning stops later loads from adding to the list the caller
        // gets.
        browser.unsubscribe(parent);
        return ids;
    }
}
