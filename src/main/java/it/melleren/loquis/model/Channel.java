/*
 * Turns a channel's server JSON into public fields, choosing the locale entry that matches the app
 * language to override name, description and tags. The raw JSON is kept in data, so logo, share
 * and purchase checks read it again when called. Each field is parsed separately, so a missing or
 * mistyped key only leaves that field at its default. Items in the JSON become Poi objects in
 * poiList.
 */
package it.melleren.loquis.model;

import java.util.ArrayList;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Channel extends Observable {
    /**
     * data is the raw channel JSON. locale is the matching entry from "locales", or null when none
     * matched.
     */
    public JSONObject data, locale;
    /**********
     * Data
     **************/
    public Integer channelId;
    public Integer channelDescId;

    public String name;
    public String description;
    public String color;
    public String username;
    public Integer userId;
    public String userPicture140;
    public boolean verified;
    public String author;
    public String tags;
    public String link;
    public Integer poi_count;
    public boolean favorite;
    public int follower_count;
    public float distance;
    public int near_poi_count;
    public int poi_around_count;
    public JSONArray followers;
    public String defaultOrder;
    public String channelType;
    public boolean isLongform = false;
    public String localized_name;
    public int isSpotlightd = 0;
    public boolean isOffline = false;
    public JSONObject product = null;
    public boolean purchasedNow = false;

    /**********
     * Local
     ****************/
    boolean loading = false;
    private final LoquisSettings settings = LoquisSettings.getInstance();
    /**
     * Filled only by the JSON constructor, from the "items" array.
     */
    public final ArrayList<Poi> poiList = new ArrayList<Poi>();

    /**
     * data and locale stay null here; only the id, name and description get values.
     */
    public Channel() {
        super();
        channelId = 0;
        name = "";
        description = "";
    }

    public Channel(JSONObject data) {
        super();
        this.data = data;
        followers = new JSONArray();
        try {

            // The first locale whose "language" equals the setting wins. If "locales" is missing,
            // the error is logged and locale stays null.
            JSONArray locales = data.getJSONArray("locales");
            String myLang = LoquisSettings.getInstance().getLanguage();
            for (int i = 0; i < locales.length(); i++) {
                JSONObject loc = locales.getJSONObject(i);


                if (loc.getString("language").equals(myLang)) {
                    // in your language.
                    locale = loc;
                    break;
                }
            }
        } catch (Exception e) {

            LLog.log(e.getLocalizedMessage());
        }
        channelId = data.optInt("id");
        channelDescId = data.optInt("locale_id");
        name = data.optString("name");
        // When a locale matched, its name replaces the top-level one even if it has none, in which
        // case optString gives "".
        if (locale != null) name = locale.optString("name");
        localized_name = name;
        description = data.optString("description");
        // Clears the literal text "null" that a JSON null value comes back as.
        if (description.equals("null"))
            description = "";
        if (locale != null) description = locale.optString("description");
        color = "adcb36";
        try {
            color = data.getString("color");
        } catch (Exception e1) {
        }
        try {
            JSONObject user = data.getJSONObject("user");
            username = user.getString("name");
            userId = user.getInt("id");
        } catch (Exception e1) {
        }
        // A user id that is missing or 0 becomes 1.
        if ((userId == null) || (userId == 0)) userId = 1;

        try {
            userPicture140 = data.getJSONObject("user").getString("picture_140");
        } catch (Exception e1) {
        }

        verified = data.optBoolean("verified");
        try {
            // A missing or non-string author falls back to the user's name.
            author = (String) data.get("author");
        } catch (Exception e1) {
            author = null;
        }
        if (author == null) author = username;
        try {
            tags = (String) data.get("tags");
        } catch (Exception e1) {
            tags = "";
        }

        // Joins the locale's tags with commas, e.g. ["art","food"] becomes "art,food". If the
        // locale has no tags array, the top-level tags are kept.
        try {
            if (locale != null) {
                JSONArray tags_ = locale.getJSONArray("tags");
                tags = "";
                for (int i = 0; i < tags_.length(); i++) {
                    String itemTag = tags_.getString(i);
                    tags += itemTag;
                    if (i < tags_.length() - 1)
                        tags += ",";
                }
            }
        } catch (Exception e) {
        }


        try {
            link = (String) data.get("link");
        } catch (Exception e1) {
            link = "";
        }
        poi_count = data.optInt("loquis");

        try {
            poi_around_count = data.optInt("poi_around_count");
        } catch (Exception e1) {
            poi_around_count = 0;
        }

        follower_count = data.optInt("followers");
        try {
            channelType = data.optString("channel_type");
        } catch (Exception e1) {
            channelType = "";
        }

        try {
            // Accepts a number or a numeric string. Anything that fails to parse gives 0.
            distance = Float.parseFloat(data.optString("distance"));
        } catch (Exception e1) {
            distance = 0;
        }

        try {
            isSpotlightd = data.optInt("spotlight");
        } catch (Exception e) {
        }

        try {
            defaultOrder = (String) data.get("order");
            LLog.log(defaultOrder);
        } catch (Exception e1) {
            defaultOrder = "default";
        }
        favorite = data.optBoolean("follow");
        if (favorite)
            LLog.log("follow " + localized_name);
        try {
            // Stops at the first item that fails to parse and keeps the ones added before it.
            JSONArray items = data.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                Poi poi = new Poi(item);
                poiList.add(poi);
            }
        } catch (Exception e) {
        }
    }

    public String getAuthorName() {
        return this.author;
    }

    public boolean isMine() {
        UserManager um = UserManager.getInstance();
        if (!um.logged()) return false;
        return (userId == um.userId()) ? true : false;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * Falls back to "picture", and to "" if that key is missing too. logo140 and logo720 work the
     * same way.
     */
    public String logo() {
        try {
            return data.getString("picture_hd");
        } catch (Exception e1) {
            return data.optString("picture");
        }
    }

    public String logo140() {
        try {
            return data.getString("picture_140");
        } catch (Exception e1) {
            return data.optString("picture");
        }
    }

    public String logo720() {
        try {
            return data.getString("picture_720");
        } catch (Exception e1) {
            return data.optString("picture");
        }
    }


    /**
     * Tries the top-level share_url, then the locale's, and otherwise returns null.
     */
    public String shareUrl() {
        try {
            return data.getString("share_url");
        } catch (Exception e1) {
            if (locale != null) {
                try {
                    return locale.getString("share_url");
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    public boolean isPremium() {
        return data.optBoolean("premium", false);
    }

    public boolean isPurchased() {
        boolean purchased = data.optBoolean("purchased", false);
        return purchased;
    }

    /**
     * True only for a premium channel that is marked purchased neither in the JSON nor by
     * purchasedNow.
     */
    public boolean needPurchase() {
        if (isPurchased())
            return false;
        if (purchasedNow)
            return false;
        try {
            if (isPremium())
                return true;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Premium and paid: true. Non-premium and "downloadable": true. Premium and unpaid: false,
     * whatever "downloadable" says.
     */
    public boolean canDownload() {
        boolean needPurchase = needPurchase();
        if (isPremium() && !needPurchase)
            return true;
        boolean downloadable = data.optBoolean("downloadable", false);
        if (!downloadable)
            return false;
        if (needPurchase)
            return false;
        return true;
    }

}
