/*
 * Checks that a reader can save a downloadable channel for offline use, then open it with no
 * network and play its audio from the saved files. setUp creates an author's downloadable channel
 * with two places and a reader account on the server run by AppRun. download drives the UI through
 * the save confirmation, and completeDownloads plays the system download manager's part by copying
 * each queued URL into its destination file. Both tests call download before completeDownloads,
 * since the requests exist only once the app has queued them. The second test then cuts the
 * network with offline and starts a fresh activity.
 */
package it.melleren.loquis;

import static it.melleren.loquis.ChannelActionsTest.channel;
import static it.melleren.loquis.ChannelActionsTest.openChannel;
import static it.melleren.loquis.ChannelActionsTest.rows;
import static it.melleren.loquis.PoiActionsTest.confirm;
import static it.melleren.loquis.PoiActionsTest.destination;
import static it.melleren.loquis.PoiActionsTest.login;
import static it.melleren.loquis.PoiActionsTest.message;
import static it.melleren.loquis.AppRun.screen;
import static it.melleren.loquis.PoiActionsTest.tapLater;
import static it.melleren.loquis.PoiActionsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.model.FileDataManager;
import it.melleren.loquis.model.ListDataManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs 29-30: download a channel for offline use, then open it offline and play from its files. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileImageDecoder.class)
public class OfflineChannelTest {

    AppRun run;
    Application app;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        app = RuntimeEnvironment.getApplication();
        String author = run.newUser("author@example.com", "secret1");
        // download later waits for two rows and the saved channel must hold two items, one for
        // each name passed here.
        channel(run, author, "Old town", new JSONObject().put("downloadable", true), "The clock tower", "The river gate");
        run.newUser("reader@example.com", "secret2");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /** Lets the system's download manager fetch each queued file from the stand-in; returns their names. */
    List<String> completeDownloads() throws Exception {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        List<String> names = new ArrayList<>();
        // Request ids are taken to run from 0 up to the request count minus one. Each request's
        // URI is fetched over HTTP and its bytes are written to the request's destination path.
        for (long id = 0; id < downloads.getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
            File file = new File(request.getDestination().getPath());
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.write(file.toPath(), in.readAllBytes());
            }
            // The request is marked successful only once its bytes are on disk.
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            names.add(file.getName());
        }
        return names;
    }

    /** Downloads Old town from its page, as the reader. */
    MainActivity download() throws Exception {
        MainActivity main = login(run, "reader@example.com", "secret2");
        View page = openChannel(main, "Old town");
        // The channel's two places must be listed before the download button is pressed.
        AppRun.waitFor("the loquis", () -> rows(page).size() == 2);
        page.findViewById(R.id.buttonDownload).performClick();
        // The first dialog asks whether to save offline, and confirm presses its positive button.
        assertEquals(main.getString(R.string.SaveOffline), message());
        confirm();
        // Saving is done once ListDataManager holds exactly one offline channel. The returned
        // activity is still logged in as the reader.
        AppRun.waitFor("the offline copy", () -> ListDataManager.getInstance().offlineChannels.size() == 1);
        return main;
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app sees no connection. The method is static, so other
        // tests can call it without an instance.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void downloadAChannelForOfflineUse() throws Exception {
        download();
        // The saved channel is entry 0 of FileDataManager's database, which is already written
        // before any file has been fetched.
        JSONObject saved = FileDataManager.getInstance().getDatabase().getJSONObject(0);
        assertEquals("Old town", saved.getString("name"));
        JSONArray items = saved.getJSONArray("items");
        // Two items mean 1 logo + 2 × (audio + picture) = 5 queued files below.
        assertEquals(2, items.length());
        List<String> files = completeDownloads();
        // The logo, then each loquis' audio and picture.
        assertEquals(5, files.size());
        String audio = items.getJSONObject(0).getString("audio");
        // getLocalUrl maps the channel id and the item's audio URL to the path where the download
        // was written. The server answers an audio URL with "audio of" plus the place's name, so
        // the bytes read back show that the right file landed there.
        Uri local = FileDataManager.getInstance().getLocalUrl("channels", saved.getString("id"), audio);
        assertEquals("audio of " + items.getJSONObject(0).getString("name"),
            new String(Files.readAllBytes(new File(local.getPath()).toPath())));
    }

    @Test
    public void openOfflineChannelsAndPlayFromLocalFiles() throws Exception {
        download();
        completeDownloads();
        List<DataSource> played = new ArrayList<>();
        // Every media source the player prepares is recorded, and each reports a 1000 ms duration
        // with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });

        offline();
        // A fresh activity, started from the launcher after going offline, must land on the
        // offline channels screen with its own bottom navigation visible.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppStartTest.launcher()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.offlineChannelsFragment, destination(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.offline_nav_view).getVisibility());
        // Card id 0 taps the whole first row, which is the one saved channel.
        tapRow(screen(main).getView(), R.id.recycler_view, 0, 0);
        assertEquals(R.id.channel_navigation, destination(main));
        View page = screen(main).getView();
        AppRun.waitFor("the saved loquis", () -> rows(page).size() == 2);

        RecyclerView list = page.findViewById(R.id.recycler_view);
        tapLater(list.getChildAt(0).findViewById(R.id.buttonPlay));
        // The player starts a second after the play request's answer.
        AppRun.waitFor("the player", () -> {
            // Each check moves the main looper on 100 ms, so the one-second delay before playing
            // runs out after about ten checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !played.isEmpty();
        });
        JSONObject item = FileDataManager.getInstance().getDatabase().getJSONObject(0).getJSONArray("items").getJSONObject(0);
        Uri local = FileDataManager.getInstance().getLocalUrl("channels", item.getString("channel_id"), item.getString("audio"));
        // The played source must be the local file, not a server URL.
        assertEquals(DataSource.toDataSource(app, local), played.get(0));

        // While offline, downloading again is refused with its own message.
        page.findViewById(R.id.buttonDownload).performClick();
        assertEquals(main.getString(R.string.FeatureNotAvailableOffline), message());
    }
}
