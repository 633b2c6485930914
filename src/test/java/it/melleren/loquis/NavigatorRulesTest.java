/*
 * Checks how PoiPool picks the POI that the navigator plays. Each check feeds the pool one GPS fix
 * at a fixed point with a chosen speed, plus a list of POIs built from JSON, then reads
 * MellerenManager's currentPoi. pick() moves the fix time forward a minute, treats the interval as
 * passed and clears currentPoi before process(), so a null result means this call picked nothing.
 * pickAfter() instead sets the pool's last process time through reflection. The checks share the
 * singletons of the guest start, so a POI picked once stays heard in later picks.
 */
package it.melleren.loquis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.LoquisSettings;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.Poi;
import it.melleren.loquis.model.PoiPool;
import it.melleren.loquis.model.SpeechManagerFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The rules by which the navigator's PoiPool picks the POI to play. */
@RunWith(RobolectricTestRunner.class)
public class NavigatorRulesTest {

    /**
     * The fixed point of every fix. POIs lie due north of it, so metresNorth is their distance; M
     * converts metres to degrees at 111195 m per degree, so 100 m is about 0.0009 degrees.
     */
    static final double LAT = 45.07, LNG = 7.68;
    /** Degrees of latitude per metre. */
    static final double M = 1 / 111195.0;

    AppRun run;
    PoiPool pool;
    /**
     * Starts at the real clock and grows by one minute per pick, so each fix is newer than the one
     * before.
     */
    long fixTime = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        run.startAsGuest();
        pool = PoiPool.getInstance();
        // The map screen's navigator: autoplay on.
        MellerenManager.getInstance().autoplay = true;
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /**
     * extra is a lenient JSON text such as "{priority: 2}", or null for none. It supplies optional
     * fields, and then id and a position metresNorth north of LAT, on the same longitude, are set
     * over it.
     */
    static Poi poi(String id, double metresNorth, String extra) throws Exception {
        JSONObject data = new JSONObject(extra == null ? "{}" : extra).put("id", id)
            .put("latitude", LAT + metresNorth * M).put("longitude", LNG);
        return new Poi(data);
    }

    /** The POI the pool picks at LAT/LNG at the given speed, once the interval has passed; null for none. */
    String pick(float kmh, Poi... pois) throws Exception {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT);
        l.setLongitude(LNG);
        // Location speed is in m/s, so 30 km/h becomes about 8.33 m/s.
        l.setSpeed(kmh / 3.6f);
        l.setTime(fixTime += 60000);
        GPSManager.getInstance().setBackgroundLocation(l);
        // Makes the wait between picks count as over before process() runs, as the method's
        // contract states.
        MapJobsTest.intervalPassed();
        // Cleared so that a picked value can only come from this process() call.
        MellerenManager.getInstance().currentPoi = null;
        // Passed as a mutable ArrayList, since List.of alone is unmodifiable.
        pool.setLoquisList(new ArrayList<>(List.of(pois)));
        pool.process();
        Poi picked = MellerenManager.getInstance().currentPoi;
        return picked == null ? null : picked.poiId;
    }

    @Test
    public void radiusGrowsWithSpeedLowestPriorityWinsAndFastNeedsHighSpeed() throws Exception {
        // At 4 km/h the radius is 50 m, so a POI 100 m away is out of reach; at 30 km/h the radius
        // is 200 m and the same POI is picked.
        assertNull("walking: 50 m", pick(4, poi("a", 100, null)));
        assertEquals("30 km/h: 200 m", "b", pick(30, poi("b", 100, null)));
        assertNull("90 km/h: 2 km", pick(90, poi("c", 3000, null)));
        // d at 20 m and e at 40 m are both in the 50 m walking radius; e wins with priority 1 even
        // though d is nearer.
        assertEquals("lowest priority", "e", pick(4, poi("d", 20, "{priority: 2}"), poi("e", 40, "{priority: 1}")));
        // f at 40 m is inside the walking radius but beyond its own max_distance of 30.
        assertNull("outside its own max distance", pick(4, poi("f", 40, "{max_distance: 30}")));
        assertNull("above 100 km/h only high-speed POIs", pick(120, poi("g", 1000, null)));
        // At 120 km/h g2 at 1000 m is ignored as g was, and h at 3000 m is picked because it is
        // marked high_speed.
        assertEquals("h", pick(120, poi("g2", 1000, null), poi("h", 3000, "{high_speed: 1}")));
    }

    @Test
    public void heardPoisAreSkippedTheIntervalWaitsAndCallsAreNotInterrupted() throws Exception {
        assertEquals("a", pick(4, poi("a", 10, null)));
        assertNull("heard today", pick(4, poi("a", 10, null)));
        // The blacklist outlives the app: a new start restores it.
        PoiPool.initialize(RuntimeEnvironment.getApplication());
        // Initialising again and fetching the instance anew act as a new app start; the field must
        // be refreshed so that later picks use the new instance.
        pool = PoiPool.getInstance();
        assertNull("still heard today", pick(4, poi("a", 10, null)));

        // A minute after the last pick: enough with the 30 s interval, not with 2 minutes.
        LoquisSettings.getInstance().setInterval(2);
        // Per the comment above, setting 2 means a two-minute interval and 0 the 30 s one, so a
        // pick 60 s old blocks b only under the first.
        assertNull(pickAfter(60, poi("b", 10, null)));
        LoquisSettings.getInstance().setInterval(0);
        assertEquals("b", pickAfter(60, poi("b", 10, null)));

        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // In call mode the pool picks nothing, and back in normal mode the same POI c is picked.
        audio.setMode(AudioManager.MODE_IN_CALL);
        assertNull("during a call", pick(4, poi("c", 10, null)));
        audio.setMode(AudioManager.MODE_NORMAL);
        assertEquals("c", pick(4, poi("c", 10, null)));
    }

    @Test
    public void aPlayingAudioIsNotInterruptedOnceAPoiWasSpoken() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String url = "http://audio.example/walk.mp3";
        // Registers a 60000 ms duration with no preparation delay for this URL, so the MediaPlayer
        // shadow can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        SpeechManagerFactory.managerForPoi(poi("spoken", 10, null), app);
        Poi audio = poi("audio", 10, "{has_audio: true}");
        // The audio POI plays the registered URL; idling the main looper lets playback start
        // before the pick.
        SpeechManagerFactory.managerForPoi(audio, app).speak(audio, url);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("while the audio plays", pick(4, poi("c", 10, null)));
    }

    /** As pick, with the last pick the given seconds ago. */
    String pickAfter(int seconds, Poi poi) throws Exception {
        // An empty pick first records a process time; processTime0 is then overwritten with now
        // minus seconds, counted in epoch seconds, to set how long ago the last pick was.
        pick(4);
        java.lang.reflect.Field last = PoiPool.class.getDeclaredField("processTime0");
        last.setAccessible(true);
        last.setLong(pool, System.currentTimeMillis() / 1000 - seconds);
        MellerenManager.getInstance().currentPoi = null;
        pool.setLoquisList(new ArrayList<>(List.of(poi)));
        pool.process();
        Poi picked = MellerenManager.getInstance().currentPoi;
        return picked == null ? null : picked.poiId;
    }
}
