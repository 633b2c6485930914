package com.calravik.retail.android.internal.storage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Maps of strings as JSON objects, as the stored pages keep their match payloads.
 */
public final class JsonMarshaller {
    private JsonMarshaller() {
    }

    public static String marshal(Map<String, String> map) throws JSONException {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            object.put(entry.getKey(), entry.getValue());
        }
        return object.toString();
    }
}
