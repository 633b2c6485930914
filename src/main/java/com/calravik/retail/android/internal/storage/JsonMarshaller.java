package com.calravik.retail.android.internal.storage;

import org.json.JSONException;

import java.util.Map;

/**
 * Maps of strings as JSON objects, as the stored pages keep their match payloads (written by
 * json.JsonMarshaller, which writes the server's bodies).
 */
public final class JsonMarshaller {
    private JsonMarshaller() {
    }

    public static String marshal(Map<String, String> map) throws JSONException {
        return com.calravik.retail.android.internal.json.JsonMarshaller.mapToJson(map).toString();
    }
}
