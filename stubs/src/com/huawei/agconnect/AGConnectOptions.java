package com.huawei.agconnect;

import org.json.JSONObject;

/**
 * Stand-in for AppGallery Connect's {@code AGConnectOptions}: the values of
 * {@code agconnect-services.json}, looked up by a slash-separated path such as
 * {@code client/app_id}.
 */
public class AGConnectOptions {
    private final JSONObject json;

    AGConnectOptions(JSONObject json) {
        this.json = json;
    }

    /** The value at the path, or null when any part of it is missing. */
    public String getString(String path) {
        JSONObject node = json;
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length - 1; i++) {
            node = node.optJSONObject(parts[i]);
            if (node == null) {
                return null;
            }
        }
        Object value = node.opt(parts[parts.length - 1]);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }
}
