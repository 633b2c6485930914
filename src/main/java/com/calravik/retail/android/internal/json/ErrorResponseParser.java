package com.calravik.retail.android.internal.json;

import com.calravik.retail.android.internal.errors.ErrorInfo;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a reply body of the form {"success": bool, "message": "...", "code": ...}. A body that
 * doesn't say it failed counts as a success.
 */
public final class ErrorResponseParser {
    private ErrorResponseParser() {
    }

    public static ErrorInfo parse(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        return new ErrorInfo(json.optBoolean("success", true), text(json, "message"), text(json, "code"));
    }

    /** The code may come as a number or a string. */
    private static Option<String> text(JSONObject json, String key) {
        return json.isNull(key) ? None.<String>getInstance() : new Some<>(String.valueOf(json.opt(key)));
    }
}
