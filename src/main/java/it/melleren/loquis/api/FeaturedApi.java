/*
 * Fetches the featured list with a GET and caches the returned array in the public featuredList
 * field, so callers and observers read the data from the singleton rather than from the callback.
 * Success is signalled as "OnFeaturedListOk", and the handler's onSuccess receives null. Each
 * failure path passes -1 and a message to the handler and posts "OnFeaturedListError": a status
 * other than "ok", a result that is not an array, or a network error.
 */
package it.melleren.loquis.api;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.ServiceCompletionHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedApi extends BaseApi {
    private static FeaturedApi instance = null;
    /**
     * Starts as an empty array, so readers before the first successful query see no items rather
     * than null. It is replaced whole on each success and left as it was on any failure.
     */
    public JSONArray featuredList = new JSONArray();

    public static FeaturedApi initialize() {
        instance = new FeaturedApi();
        return instance;
    }

    public static FeaturedApi getInstance() {
        if (instance == null) {
            instance = new FeaturedApi();
        }
        return instance;
    }
    public FeaturedApi() {
    }

    public void query(Context context, JSONObject params, final ServiceCompletionHandler handler) {
        String url = baseUrl + "/featured";

        RequestQueue queue = getQueue(context);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The full raw response is logged before it is inspected.
                            LLog.log(response.toString());
                            if (response.optString("status").equals("ok")) {
                                // Assigned before the observers are notified, so listeners for
                                // OnFeaturedListOk read the new list. If result is absent or not
                                // an array, getJSONArray throws before this assignment and
                                // featuredList keeps its old value.
                                featuredList = response.getJSONArray("result");
                                setChanged();
                                notifyObservers("OnFeaturedListOk");
                                if (handler != null) {
                                    handler.onSuccess(null);
                                }
                            } else {
                                if (handler != null) {
                                    handler.onError(-1, response.optString("error_code"));
                                }
                                setChanged();
                                notifyObservers("OnFeaturedListError");
                            }
                        } catch (JSONException e) {
                            // A malformed result reaches the handler as the exception text, again
                            // with code -1.
                            if (handler != null) {
                                handler.onError(-1, e.toString());
                            }
                            setChanged();
                            notifyObservers("OnFeaturedListError");
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                checkError(error);
                if (handler != null) {
                    handler.onError(-1, error.toString());
                }
                setChanged();
                notifyObservers("OnFeaturedListError");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                addHeaders(params);
                addTokens(params);

                return params;
            }
        };
        // Same policy as the contributions subjects request: a 30-second first timeout and up to 3
        // retries, each adding 1.5 times the current timeout.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy((int) (TimeUnit.SECONDS.toMillis(30)), 3, 1.5f));
        queue.add(jsObjRequest);

    }

}
