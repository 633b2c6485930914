/*
 * Keeps the process-wide list of loaded points, ranks them by distance from the user, and picks at
 * most one point to announce on each call to process. initialize must run before getInstance
 * returns anything other than null, and it also restores the heard-points map. process re-sorts
 * the list and returns early while the pacing delay, position, autoplay, playback or call state
 * forbid a pick. Otherwise it notifies observers with "showPoi" and blacklists the pick.
 * addToBlacklist is shared with Poi.speech, so both automatic and manual playback feed the same
 * cool-down map.
 */
package it.melleren.loquis.model;

import android.content.Context;
import android.media.AudioManager;

import com.google.android.gms.maps.model.LatLng;

import it.melleren.loquis.api.LoquisApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;

import org.json.JSONObject;

/**
 * Class to manage Loquis Pools
 */
public class PoiPool  extends Observable {


    private static PoiPool instance;
    private final GPSManager gpsManager = GPSManager.getInstance();
    private final MellerenManager geoManager = MellerenManager.getInstance();
    private LoquisSettings settings = LoquisSettings.getInstance();

    public Context context;
    public ArrayList<Poi> oPoiList;
    /**
     * Maps a point id to its "counter" (times heard) and "date" (last heard, "yyyyMMdd  HH:mm");
     * it is saved through the settings after every change.
     */
    public final HashMap<String,HashMap<String,String>> blacklist = new HashMap<>();

    /**
     * Epoch seconds of the last announcement; 0 lets the first process call through.
     */
    long processTime0 = 0;

    private PoiPool() {
    }

    public static PoiPool initialize(Context ctx) {
        instance = new PoiPool();
        instance.oPoiList = new ArrayList<>();
        instance.context = ctx;
        // Heard POIs stay in their cool-down across app starts.
        instance.settings.restoreBlacklist(instance.blacklist);
        return instance;
    }

    public static PoiPool getInstance() {
        return instance;
    }

    /**
     * Stores the list as given; process re-sorts it by distance before relying on its order.
     */
    public void setLoquisList(ArrayList<Poi> list) {
        oPoiList = list;
        String str = "Poi pool start...";
        str += list.size();
        LLog.log(str);
    }

    /**
     * Refreshes every point's distance and increment before sorting nearest first, so the
     * comparator sees current values.
     */
    public void sortByDistance(LatLng pos) {

        for (Poi c : oPoiList) {
            c.updateDistance((float)pos.latitude, (float)pos.longitude );
        }
        Collections.sort(oPoiList, new Comparator<Poi>()
        {
            public int compare(Poi left, Poi right) {
                return left.distance < right.distance ? -1 : left.distance > right.distance ? 1 : 0;
            }
        });
    }

    // Process

    public void stop() {

    }

    public void process() {

        long now = System.currentTimeMillis()/1000;
        long diff = 0;

        // The interval setting is in minutes, and 0 means 30 seconds. Example: interval 2 gives
        // 120 s, so after an announcement at second 1000 no new pick happens until second 1120.
        long delay = settings.getInterval() * 60;
        delay = delay == 0 ? 30:delay;
        diff = now - processTime0;
        if (diff < delay) {
            LLog.log("PoiPool break delay ...");
            return;
        }

        try {
            // Sorting runs even when a later check returns, so distances stay current between
            // picks; a missing location throws and is logged below.
            this.sortByDistance(new LatLng(gpsManager.lastUserLocation.getLatitude(), gpsManager.lastUserLocation.getLongitude()));

            if (!gpsManager.location.equals(gpsManager.lastUserLocation)) {
                LLog.log("PoiPool !lastUserLocation");
                return;
            }

            if (!geoManager.autoplay) {
                LLog.log("PoiPool !autoplay");
                return;
            }


            if (SpeechManagerFactory.isSpeaking() || this.isCallActive()) {
                LLog.log("PoiPool call or speaking");
                return;
            }
        } catch (Exception e) {
            LLog.log("PoiPool " + e.getLocalizedMessage());
            return;
        }


        float speed = gpsManager.kmh;


        ArrayList<Poi> candidates = new ArrayList<Poi>();
        // Search radius in metres chosen by the velocity index, e.g. index 0 gives 50 m and index
        // 5 gives 5000 m; the index must lie within 0–5.
        int tbl[] = {50, 100, 200, 500, 2000, 5000};
        int i = gpsManager.getVelocityIndex();
        int _distance = tbl[i];
        Poi candidate_poi = null;

        if (this.isEnabled()) {

            for (Poi poi : this.oPoiList) {
                LLog.log("PoiPool poi " + poi.localized_name + " " + poi.distance);
                // The list is sorted nearest first, so the first point beyond the radius ends the
                // scan.
                if (poi.distance > _distance) {
                    break;
                }

                if (poi.max_distance > 0 && poi.distance > poi.max_distance) {
                    LLog.log("PoiPool break max distance ...");
                    continue;
                }

                if (poi.isBlacklisted()) {
                    LLog.log("PoiPool break blacklisted ");
                    continue;
                }

                if (speed > 100 && !poi.high_speed) {
                    LLog.log("PoiPool break > 100... ");
                    continue;
                }

                candidates.add(poi);
                // Stops after ten eligible points.
                if (candidates.size() > 9) {
                    break;
                }
            }

            // Example: A (priority 1, increment +5) then B (priority 1, increment -3). A is taken
            // first; B has equal priority but is approaching while A moves away, so B wins. A
            // lower priority value replaces the current pick before the approach check runs.
            for (Poi poi : candidates) {
                if (candidate_poi == null) {
                    candidate_poi = poi;
                }
                if (poi.priority < candidate_poi.priority) {
                    candidate_poi = poi;
                }
                if (poi.increment <= 0.0f) {
                    if (candidate_poi.increment > 0) {  // solo se prendo uno che non si puo avvicinare
                        candidate_poi = poi;
                    }
                }
            }

            if (candidate_poi != null) {
                candidate_poi.origin = "proximity";
                candidate_poi.source = "navigator";
            }


        }

        if (candidate_poi != null) {
            String str = "PoiPool candidate " + candidate_poi.localized_name + " " + candidate_poi.distance;
            LLog.log(str);

            // Only a successful pick restarts the pacing delay; a call with no candidate leaves it
            // unchanged.
            processTime0 = now;

            geoManager.currentPoi = candidate_poi;
            this.setChanged();
            this.notifyObservers("showPoi");
            addToBlacklist(candidate_poi);
        }
    }


    public boolean isCallActive() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am.getMode() == AudioManager.MODE_IN_CALL;
    }

    /**
     * Each call increments the counter and refreshes the date, so repeat hearings accumulate; it
     * also sets the point's read flag.
     */
    void addToBlacklist(Poi p) {
        HashMap<String,String> item = this.blacklist.get(p.poiId);
        if (item == null) {
            item = new HashMap<>();
            item.put("counter", "0");
        }
        p.read = true;
        Date currentDate = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd  HH:mm", Locale.getDefault());
        String dateText = df.format(currentDate);
        item.put("date", dateText);

        int count = Integer.parseInt(item.get("counter")) + 1;
        item.put("counter", String.valueOf(count));
        this.blacklist.put(p.poiId, item);
        settings.saveBlacklist(blacklist);
    }

    /**
     * Reports only real audio, not adverts or text-only playback. Milliseconds are sent as whole
     * seconds, and any failure, such as a missing location, is dropped without a log.
     */
    public void stopTracking(Poi loquis) {
        if (loquis.isAudio() && !loquis.isADV()) {

            try {
                JSONObject post_data = new JSONObject();
                post_data.put("loquis_locale_id", loquis.poiDescId);
                post_data.put("audio_length", loquis.audioDuration / 1000);
                post_data.put("audio_progress", loquis.audioPosition / 1000);
                post_data.put("latitude", GPSManager.getInstance().location.getLatitude());
                post_data.put("longitude", GPSManager.getInstance().location.getLongitude());
                post_data.put("section", loquis.source.toLowerCase());

                LoquisApi.getInstance().stop(context, loquis.poiId, post_data, null);
                LLog.log("log play poi stop " + loquis.localized_name);
                LLog.log("log source " + loquis.source);
            } catch (Exception e) {}

        } else {
            LLog.log("log play poi stop skipped " + loquis.localized_name);
        }
    }

    boolean isEnabled() {
        return true;
    }


}
