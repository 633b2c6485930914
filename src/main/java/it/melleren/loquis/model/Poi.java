/*
 * Holds one point of interest parsed from a server JSON object and decides how it is played, shown
 * on a map and ranked. The constructor copies fields from the object and prefers the locale entry
 * that matches the app language, while later getters still read the raw object for optional keys.
 * speech chooses recorded audio or text-to-speech through audioUrl and the speech texts. It then
 * marks the point as heard in the shared PoiPool blacklist, which isBlacklisted and getIcon
 * consult. updateDistance keeps distance and increment current so PoiPool can rank nearby points,
 * and a queued advert URL takes precedence in audioUrl until gotoNext or resetAdv clears it.
 */
package it.melleren.loquis.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;

import it.melleren.loquis.components.ImageHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Poi implements ClusterItem {


    /**
     * Defaults to 1 for a default-constructed point; the JSON constructor replaces it from user_id
     * or from the nested user object.
     */
    public int userId = 1;
    public String audio_hls = null;
    public String audio_mp3 = null;

    /**
     * Both are in milliseconds, as stopTracking divides them by 1000 before reporting seconds.
     */
    public int audioDuration = 0;
    public int audioPosition = 0;
    /**
     * Set by speech after playback starts, so it refers to the manager of the most recent
     * playback.
     */
    public SpeechInterface currentSpeechManager;

    public String poiId;
    public String poiDescId;
    public String link;
    /**
     * "tapped" for points opened by the user; PoiPool.process switches it to "proximity" when it
     * picks the point automatically.
     */
    public String origin = "tapped";
    public String source;
    public String username;
    public String name;
    public String localized_name;
    public String description;
    public String descriptionSpeech;
    public String photo;
    public String photoSmall;
    public String language;
    public String status;
    public JSONObject data;
    public JSONObject locale;
    public float lat;
    public float lng;
    /**
     * Metres from the last position passed to updateDistance, less radius; before any update it
     * holds the server's distance value.
     */
    public float distance;
    /**
     * Change in distance on the last updateDistance call: negative while the user approaches,
     * positive while moving away.
     */
    float increment = 0.0f;
    /**
     * Metres subtracted from the raw distance, so anywhere inside the radius the point counts as 0
     * m away.
     */
    float radius = 0.0f;
    public int channelId;
    public int read_count;
    public boolean high_speed;
    public boolean channel_premium;
    public boolean channel_purchased;
    public boolean locked;
    public JSONArray likers;
    /**
     * Lower values win in PoiPool.process; defaults to 1.0 when the JSON lacks priority.
     */
    float priority;
    public int indexposition;
    public Bitmap bitmap;
    /**
     * Set once the point is spoken or blacklisted; while true, isBlacklisted reports true
     * regardless of the pool's map.
     */
    public boolean read = false;
    public boolean no_sponsor = false;
    public Marker marker = null;
    public String author;
    public String photoAuthor;
    /**
     * When non-null, an advert is queued: audioUrl returns it first and isADV reports true.
     */
    public String adv_url = null;
    public JSONObject adv;
    public String date_created, date_start, date_end;
    /**
     * Zero means no limit; otherwise PoiPool.process skips the point while distance exceeds it.
     */
    float max_distance;

    public Poi() {

    }


    /**
     * Each field falls back to a default when its key is missing or has the wrong type, because
     * every lookup is either opt-based or wrapped in its own try, so one bad key never aborts the
     * rest.
     */
    public Poi(JSONObject obj) {
        data = obj;
        likers = new JSONArray();

        try {
            // Picks the first locale whose language equals the app language; with no match, or no
            // locales array, locale stays null and the top-level values are used.
            JSONArray locales = data.getJSONArray("locales");
            String my_l = LoquisSettings.getInstance().getLanguage();
            for (int i = 0; i < locales.length(); i++) {
                JSONObject o = locales.getJSONObject(i);
                if (o.getString("language").equals(my_l)) {
                    locale = o;
                    break;
                }
            }

        } catch (Exception e) {

        }

        double _lat = data.optDouble("latitude");
        lat = (float) _lat;
        double _lng = data.optDouble("lng");
        lng = (float) _lng;
        // The longitude key is read last, so its value replaces any value taken from lng.
        _lng = data.optDouble("longitude");
        lng = (float) _lng;
        channelId = data.optInt("channel_id");
        poiId = data.optString("id");
        poiDescId = data.optString("locale_id");
        if (locale != null) {
            poiDescId = locale.optString("id");
        }

        description = data.optString("description");
        // optString yields the text "null" for a JSON null, and that text is blanked here.
        if (description.equals("null")) {
            description = "";
        }

        descriptionSpeech = data.optString("tts");

        // A matching locale replaces the description entirely, even with an empty string.
        if (locale != null) {
            description = locale.optString("description");
        }


        name = data.optString("name");
        localized_name = name;
        if (locale != null) {
            localized_name = locale.optString("name");
        }
        name = localized_name;

        photo = data.optString("picture");
        photoSmall = data.optString("picture");

        // If picture_720 exists but picture_280 does not, photo gets the larger image while
        // photoSmall keeps the plain picture.
        try {
            photo = data.getString("picture_720");
            photoSmall = data.getString("picture_280");
        } catch (Exception e) {
            LLog.log(e.getLocalizedMessage());
        }

        source = "";

        this.language = LoquisSettings.getInstance().getLanguage();
        try {
            this.language = data.getString("language");
        } catch (Exception e) {
        }


        username = data.optString("username");
        userId = data.optInt("user_id", 1);

        // A nested user object overrides both the top-level username and user_id; a missing id
        // inside it gives 0, which makes isMine false.
        try {
            JSONObject Unode = data.getJSONObject("user");
            username = Unode.optString("name");
            userId = Unode.optInt("id");
        } catch (Exception e) {

        }

        status = data.optString("status");
        try {
            // Only a value whose string form is "1" enables no_sponsor.
            no_sponsor = data.getString("no_sponsor").equals("1");
        } catch (Exception e) {
            no_sponsor = false;

        }

        try {
            max_distance = (float)data.getDouble("max_distance");
        } catch (Exception e) {
            max_distance = 0.0f;

        }

        try {
            radius = (float)data.getDouble("radius");
        } catch (Exception e) {
            radius = 0.0f;

        }

        try {
            priority = (float)data.getDouble("priority");
        } catch (Exception e) {
            priority = 1.0f;

        }

        increment = 0.0f;

        try {
            distance = (float) data.getDouble("distance");
        } catch (Exception e) {
            distance = 0.0f;
        }

        try {
            date_created = (String)data.get("date_created");
        } catch (Exception e) {
            date_created = "";
        }

        try {
            date_start = (String)data.get("date_start");
        } catch (Exception e) {
            date_start = "";
        }

        try {
            date_end = (String)data.get("date_end");
        } catch (Exception e) {
            date_end = "";
        }

        try {
            link = (String) data.get("link");
            // Spaces in the link become '+' characters.
            link = link.replaceAll(" ", "+");
        } catch (Exception e) {
            link = "";
        }

        read_count = 0;
        try {
            read_count = data.getInt("plays");
        } catch (JSONException e) {
        }

        indexposition = 0;
        try {
            indexposition = data.getInt("position");
        } catch (Exception e) {
            indexposition = 0;
        }

        channel_premium = false;

        try {
            channel_premium = data.getBoolean("channel_premium");
        } catch (Exception e) {
            channel_premium = false;

        }

        channel_purchased = false;

        try {
            channel_purchased = data.getBoolean("channel_purchased");
        } catch (Exception e) {
            channel_purchased = false;
        }

        locked = false;

        try {
            locked = data.getBoolean("locked");
        } catch (Exception e) {
            locked = false;

        }

        author = "Loquis";

        try {

            author = data.getString("author");

        } catch (Exception e) {

        }

        try {
            JSONObject unode = data.getJSONObject("user");

            author = unode.getString("name");
            photoAuthor = unode.getString("picture_140");

        } catch (Exception e) {

        }

        // Runs after userId is set, because isMine compares it with the logged-in user; for the
        // user's own points the author picture comes from the current profile.
        try {

            if (isMine()) {
                photoAuthor = UserManager.getInstance().user.getString("picture_140");
            }

        } catch (Exception e2) {
        }


        origin = "tapped";
        high_speed = false;
        try {
            // Only the integer 1 marks the point as playable above 100 km/h in PoiPool.process.
            high_speed = data.getInt("high_speed") == 1;
        } catch (Exception e) {
            high_speed = false;
        }

    }

    /**
     * Returns the top-level share_url, else the locale's, else null; a null locale also ends in
     * null.
     */
    public String permalink() {
        try {
            return data.getString("share_url");
        } catch (Exception ex) {
            try {
                return locale.getString("share_url");
            } catch (Exception er) {
                return null;
            }
        }
    }

    /**
     * Prefers a dedicated localized_name_speech text; an empty or "null" value falls back to
     * localized_name, and a null result becomes "" so callers can take its length.
     */
    public String localized_name_speech() {
        if (data == null) {
            return localized_name;
        }
        String str = data.optString("localized_name_speech");
        if (str==null || str.length() == 0 || str.equals("null")) {
            str = localized_name;
        }

        if (str==null) {
            str = "";
        }
        return str;
    }

    public String localized_description_speech() {
        if (data == null) {
            return description;
        }
        // Same fallback as the name, using the speech key and the description.
        String str = data.optString("speech");
        if (str==null || str.length() == 0|| str.equals("null")) {
            str = description;
        }
        if (str==null) {
            str = "";
        }

        return str;
    }

    /**
     * Checks has_audio at the top level, then in the locale; a missing or non-boolean value in
     * both places means false.
     */
    public boolean isAudioAvailable() {

        try {
            return data.getBoolean("has_audio");
        } catch (Exception ex) {
            if (locale != null) {
                try {
                    return locale.getBoolean("has_audio");
                } catch (Exception e) {
                    return false;
                }
            }
            return false;
        }

    }

    /**
     * When offline with text-to-speech available, reports false so speech reads the text instead
     * of streaming audio; otherwise it defers to isAudioAvailable.
     */
    public boolean isAudio() {

        if (!MellerenManager.getInstance().isNetworkAvailable() && isTTSAvailable()) {
            return false;
        }
        return this.isAudioAvailable();
    }

    public boolean isTTSAvailable() {
        try {
            return data.getInt("audiodesc_tts") == 1;
        } catch (JSONException e) {

            e.printStackTrace();
            return false;

        }
    }

    /**
     * True only when both speech texts are empty, so speech passes an empty string rather than ".
     * ".
     */
    boolean textIsEmpty() {
        int len = this.localized_name_speech().length();
        if (len > 0) {
            return false;
        }

        len = this.localized_description_speech().length();
        if (len > 0) {
            return false;
        }
        return true;

    }

    /**
     * Text mode speaks the name and description joined by ". ", e.g. "Tower. Built in stone".
     * Audio mode speaks the URL chosen by audioUrl, which may be a queued advert. In both modes
     * the point is marked read and its blacklist counter grows.
     */
    public void speech(Context context) {


        SpeechInterface currentSpeechManager = SpeechManagerFactory.managerForPoi(this, context);

        if (!this.isAudio()) {
            String s = "";
            if (!textIsEmpty()) {
                s = localized_name_speech() + ". " + localized_description_speech();
            }
            currentSpeechManager.speak(this, s);
        } else {

            currentSpeechManager.speak(this, audioUrl());
        }

        read = true;
        PoiPool.getInstance().addToBlacklist(this);
        this.currentSpeechManager = currentSpeechManager;


    }

    /**
     * A point counts as heard if it was read in this session or has any entry in the pool's
     * blacklist, whatever its counter or date.
     */
    boolean isBlacklisted() {
        if (read) {
            return true;
        }
        HashMap<String, String> item = PoiPool.getInstance().blacklist.get(this.poiId);
        return item != null;

    }

    private boolean checkItem(HashMap<String, String> item) {

        int count = Integer.parseInt(item.get("counter"));
        String dateStr = item.get("date");
        Date currentDate = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd  HH:mm", Locale.getDefault());

        try {
            Date oldDate = df.parse(dateStr);
            long diff = (currentDate.getTime() - oldDate.getTime()) / (60 * 60 * 1000);

            if (count == 1 && diff < 24) {
                return true;
            } else if (count == 2 && diff < 24 * 7) {
                return true;
            } else if (count == 3 && diff < 24 * 14) {
                return true;
            } else if (count == 4 && diff < 24 * 21) {
                return true;
            } else if (count == 5 && diff < 24 * 30) {
                return true;
            } else if (count > 5 && diff < 24 * 90) {
                return true;
            }
        } catch (Exception ex) {
            return false;
        }

        return false;

    }

    /**
     * Unlike getIcon, this ignores blacklisting, and an invalid channel colour makes
     * Color.parseColor throw out of this method.
     */
    public Bitmap getOriginalIcon(Context context) {
        String color = "#FF" + getChannelColor();
        int iColor = Color.parseColor(color);
        ImageHelper ih = new ImageHelper();
        Bitmap bmp = ih.makeIcon(context, 30, iColor, 0);
        return bmp;
    }

    /**
     * Heard points get the shared gray icon. Other points get a 30-unit icon in the channel
     * colour, keeping the default green if the colour string cannot be parsed, and fall back to
     * the gray icon if drawing fails.
     */
    public Bitmap getIcon(Context context) {
        MellerenManager melleRenManager = MellerenManager.getInstance();
        if (this.isBlacklisted()) {
            return melleRenManager.grayIcon;
        }
        // Same colour as the default returned by getChannelColor, with full alpha.
        int iColor = 0xffadcb36;
        try {
            String color = "#ff" + getChannelColor();
            iColor = Color.parseColor(color);
        } catch (Exception e) {

        }


        try {
            ImageHelper ih = new ImageHelper();
            Bitmap bmp = ih.makeIcon(context, 30, iColor, 0);
            return bmp;
        } catch (Exception e) {
            LLog.log(e.getLocalizedMessage());
            return melleRenManager.grayIcon;
        }

    }


    public String formattedDistance() {
        // Shows metres as kilometres with one decimal in the device locale, e.g. 1240 gives
        // "1.2km" or "1,2km".
        return String.format(Locale.getDefault(), "%.1f", this.distance / 1000.0) + "km";
    }

    /**
     * Example: stored distance 300, raw distance 320 m, radius 50 gives distance 270 and increment
     * -30, meaning the user is getting closer. A raw distance within the radius gives 0.
     */
    public void updateDistance(float latitude, float longitude) {

        try {
            float results[] = new float[2];
            Location.distanceBetween(this.lat, this.lng, latitude, longitude, results);
            float increment = 0.0f;
            float inc = results[0];
            if (radius > 0) {
                inc = inc > radius ? inc - radius : 0.0f;
            }

            increment = inc - this.distance;
            this.increment = increment;
            this.distance = inc;

        } catch (Exception e) {
        }

    }

    public boolean needPurchase() {
        return locked;
    }

    public boolean isMine() {
        UserManager um = UserManager.getInstance();
        // All three conditions guard against default ids: a logged-out user or a zero id on either
        // side never matches.
        return (um.logged() && um.userId() !=0 && this.userId!=0 && this.userId == um.userId());
    }

    public String photoUrl() {
        return photo;
    }

    public boolean emptyDesc() {
        // Descriptions shorter than three characters count as empty.
        return this.description== null || this.description.equals("null") || this.description.length() < 3;
    }

    // ClusterItem Protocol

    @Override
    public LatLng getPosition() {
        LatLng pos = new LatLng(lat, lng);
        return pos;
    }

    @Override
    public String getTitle() {
        return localized_name;
    }

    @Override
    public String getSnippet() {
        return description;
    }

    // Date functions
    public Date getDateStart() {
        // Tries "yyyy-MM-dd HH:mm:ss" first, then the ISO form with a literal Z. The Z is matched
        // as text, so that time is read in the device time zone. Empty, null or unparsable values
        // give null.
        if (date_start == null || date_start.equals("")) {
            return null;
        }
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date_start_fmt = null;
        try {
            date_start_fmt = s.parse(date_start);
            System.out.println(date_start_fmt);
            return date_start_fmt;
        } catch (ParseException ignored) {
        }
        if (date_start_fmt == null) {
            s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            try {
                date_start_fmt = s.parse(date_start);
                System.out.println(date_start_fmt);
                return date_start_fmt;
            } catch (ParseException ignored) {
            }

            return null;
        }
        return null;
    }

    /**
     * Same two formats and null rules as getDateStart, applied to date_created.
     */
    public Date getDateCreated() {
        if (date_created == null || date_created.equals("")) {
            return null;
        }
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date_start_fmt = null;
        try {
            date_start_fmt = s.parse(date_created);
            System.out.println(date_start_fmt);
            return date_start_fmt;
        } catch (ParseException ignored) {
        }
        if (date_start_fmt == null) {
            s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            try {
                date_start_fmt = s.parse(date_created);
                System.out.println(date_start_fmt);
                return date_start_fmt;
            } catch (ParseException ignored) {
            }

            return null;
        }
        return null;
    }

    /**
     * Same two formats and null rules as getDateStart, applied to date_end.
     */
    public Date getDateEnd() {
        if (date_end == null || date_end.equals("")) {
            return null;
        }
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date_end_fmt = null;
        try {
            date_end_fmt = s.parse(date_end);
            System.out.println(date_end_fmt);
            return date_end_fmt;
        } catch (ParseException ignored) {
        }
        if (date_end_fmt == null) {
            s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            try {
                date_end_fmt = s.parse(date_end);
                System.out.println(date_end_fmt);
                return date_end_fmt;
            } catch (ParseException ignored) {
            }
            return null;
        }
        return null;
    }

    /**
     * Points without a parsable end date never expire.
     */
    public boolean isExpired() {
        Date dateEnd = this.getDateEnd();
        if (dateEnd==null) {
            return false;
        }

        Date now = new Date();
        return now.after(dateEnd);
    }

    /**
     * True only when a parsable start date lies strictly in the future.
     */
    public boolean isToBePublished() {

        Date dateStart = this.getDateStart();
        if (dateStart==null) {
            return false;
        }

        Date now = new Date();
        return dateStart.after(now);
    }

    /**
     * Rejects coordinates outside the latitude and longitude ranges, and names that are null,
     * empty or the text "null".
     */
    public boolean isValid() {
        if (this.lat < -90 || this.lat > 90) {
            return false;
        }
        if (this.lng < -180 || this.lng > 180) {
            return false;
        }
        if (this.localized_name == null || this.localized_name.equals("null") || this.localized_name.equals("")) {
            return false;
        }
        return true;

    }

    public String getLikesText() {

        // Uses the singular only for exactly one, e.g. "1 like", "0 likes", "7 likes".
        int likes = data.optInt("like_count", 0);
        String descr = likes == 1 ? "like" : "likes";
        return likes + " " + descr;
    }

    /**
     * Appends the play count only for the user's own points, e.g. "1.2km - 15 plays" when descr is
     * "plays".
     */
    public String subtitle(String descr) {

        String subtitleText = formattedDistance();
        if (isMine() && descr != null) {
            subtitleText = subtitleText + " - " + read_count + " " + descr;
        }
        return subtitleText;

    }

    // Channel

    public String getChannelName() {
        try {
            return data.getString("channel_name");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * With disclaimer_content present, appends disclaimer_picture on a new line when it exists.
     * Without it, falls back to channel_disclaimer or an empty string.
     */
    public String getChannelDisclaimer() {
        String out = "";
        try {
            out = data.getString("disclaimer_content");

        } catch (Exception e) {
            try {
                return data.getString("channel_disclaimer");
            } catch (Exception ex) {
                return "";
            }
        }

        try {
            out = out + "\n" + data.getString("disclaimer_picture");

        } catch (Exception e) {

        }
        return out;
    }

    /**
     * Returns hex digits without '#'; callers prefix "#ff" to build an opaque colour.
     */
    public String getChannelColor() {
        String color = "adcb36";
        try {
            color = data.getString("channel_color");
        } catch (Exception e) {
        }
        return color;
    }

    public boolean liked() {
        return data.optBoolean("like");
    }

    public boolean isADV() {
        return adv_url != null;
    }

    /**
     * Clears a queued advert so the next audioUrl call returns the point's own audio; returns
     * whether there was an advert to skip.
     */
    public boolean gotoNext() {
        if (adv_url != null) {
            adv_url = null;
            return true;
        }
        return false;
    }

    /**
     * Order: queued advert, HLS stream, MP3, then the audio key of the raw object and then of the
     * locale; null when none exists.
     */
    public String audioUrl() {
        if (adv_url != null) {
            return adv_url;
        }

        if (audio_hls != null) {
            return audio_hls;
        }

        if (audio_mp3 != null) {
            return audio_mp3;
        }
        try {

            return data.getString("audio");

        } catch (Exception e) {
        }
        try {
            return locale.getString("audio");
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The advert is stored only when it carries audio_url; otherwise both fields stay unchanged.
     */
    public void setAdv(JSONObject adv) {
        try {
            adv_url = adv.getString("audio_url");
            this.adv = adv;
        } catch (Exception e) {
        }
    }

    public void resetAdv() {
        adv_url = null;
        adv = null;
    }

}
