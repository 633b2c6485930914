package com.calravik.retail.android.internal.common;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Packs a contextual page (its data and the match that opened it) into one JSON string for the
 * page cache.
 */
public final class PageDataEncoder {
    private PageDataEncoder() {
    }

    public static String encode(String data, String notificationId, String dataType, String matchId, Map<String, String> matchPayload) {
        try {
            JSONObject json = new JSONObject();
            json.put("data", data);
            json.put("notificationId", notificationId);
            json.put("dataType", dataType);
            json.put("matchId", matchId);
            json.put("matchPayload", new JSONObject(matchPayload));
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot encode page data", e);
        }
    }
}
