/*
 * Builds a promotional item from server JSON. The "type" value decides which nested object
 * supplies objectId or link. A missing "picture" object prints a stack trace and leaves photo
 * null. Other missing keys become "" or 0 through the opt getters.
 */
package it.melleren.loquis.model;

import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class Banner extends Observable {
    public String photo;
    public Integer bannerId;
    public String title;
    public String description;
    public String objectType;
    public JSONObject channel;
    public String objectId;
    public String link;
    public float distance;

    public Banner(JSONObject jsonObj) {
        try {
            photo = jsonObj.getJSONObject("picture").optString("picture_280");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bannerId = jsonObj.optInt("id");
        title = jsonObj.optString("title");
        description = jsonObj.optString("description");
        objectType = jsonObj.optString("type");

        // Example: for type "channel", both the whole channel object and its id are stored.
        // "playlist" stores only the id, and "banner" stores only the link. Any other type leaves
        // all three null.
        if(objectType.equals("channel")){
            try {
                channel = jsonObj.getJSONObject("channel");
                objectId = channel.optString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(objectType.equals("playlist")){
            try {
                objectId = jsonObj.getJSONObject("playlist").optString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(objectType.equals("banner")){
            try {
                link = jsonObj.getJSONObject("banner").optString("link");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
