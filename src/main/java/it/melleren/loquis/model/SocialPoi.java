/*
 * Builds one shared, editable point of interest and hands it to a speech manager for playback. The
 * object either copies an existing Poi or starts blank at the device's current GPS position and
 * language. getInstance replaces the shared object whenever a Poi is passed and otherwise reuses
 * it. normalize writes latlng back into the float lat/lng fields and refreshes the distance.
 * speech picks text-to-speech or recorded audio according to isAudio and records the manager it
 * chose.
 */
package it.melleren.loquis.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public class SocialPoi extends Poi {

    /**
     * Shared object; null until the first getInstance call, then replaced by each call that passes
     * a Poi.
     */
    public static SocialPoi instance=null;
    public boolean audioMode = false;
    public String mp3Name = null;
    public String streetViewPhotoUrl;
    public Date dateExpire;
    public Date datePublish;
    public LatLng latlng;

    private final GPSManager gpsManager = GPSManager.getInstance();

    /**
     * Defaults are set first, so a null poi gives a blank object at the current GPS fix in the
     * settings language; a non-null poi overwrites them, and latlng is then rebuilt from the poi's
     * lat/lng.
     */
    private SocialPoi(Poi poi){

        username = "";
        audioMode = false;
        latlng = gpsManager.getLatLng();
        language = LoquisSettings.getInstance().getLanguage();
        description = "";
        localized_name = "";
        datePublish = new Date();
        if (poi!=null){
        poiId=poi.poiId;
        data = poi.data;
        lat = poi.lat;
        lng = poi.lng;
        channelId = poi.channelId;
        poiDescId = poi.poiDescId;
        link = poi.link;
        description = poi.description;
        localized_name = poi.localized_name;
        photo = poi.photo;
        source = poi.source;
        language = poi.language;
        username = poi.username;
        date_created = poi.date_created;
        date_start = poi.date_start;
        date_end = poi.date_end;
        read_count = poi.read_count;
        distance = poi.distance;
        latlng = new LatLng(poi.lat,poi.lng);
        locale = poi.locale;
        }
    }

    public static SocialPoi getInstance(Poi poi){
        // A non-null poi always discards the previous instance and any edits on it; null returns
        // the existing instance, or a blank one if none exists yet.
        if (instance==null || poi!=null){
            instance = new SocialPoi(poi); //private constructor
        }

        return instance;
    }


    /**
     * Call this after changing latlng, since distance is computed from lat/lng; the float casts
     * drop precision beyond about seven significant digits.
     */
    public void normalize(){
        lat = (float) latlng.latitude;
        lng = (float) latlng.longitude;
        super.updateDistance(gpsManager.getLat(), gpsManager.getLng());
    }


    /**
     * A local mp3Name marks the poi as audio even when the inherited check would treat it as text.
     */
    public boolean isAudio(){
        if (mp3Name!=null){
            return true;
        }

        return super.isAudio();
    }


    /**
     * True only when poiId is non-null, which holds when the object was copied from a Poi that had
     * an id.
     */
    public boolean editMode(){

        if (poiId!=null) {
            return true;
        }

        return false;

    }

    public void speech(Context context){

        SpeechInterface si = SpeechManagerFactory.managerForPoi(this, context);
        String text = "";

        // Empty text is still passed to speak, so the manager is called even when there is nothing
        // to say.
        if (!isAudio()){
            if (!textIsEmpty()){
                text= localized_name_speech() + ". " + localized_description_speech();
            }
            si.speak(this, text);
        } else {
            // A local mp3Name takes precedence over the poi's audioUrl.
            if (mp3Name!=null){
                si.speak(this, mp3Name);
            } else {
                si.speak(this, audioUrl());
            }
        }


        currentSpeechManager = si;

    }


}
