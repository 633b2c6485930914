/*
 * Sends the two contribution requests, fetching subjects and posting a topic, through a Volley
 * queue from BaseApi. Each outcome is reported twice: to an optional ServiceCompletionHandler and
 * to observers as a named event string. A reply counts as success only when its "status" field
 * equals "ok"; any other status, including a missing one, is treated as a server error and its
 * "error_code" is passed on. Both requests build their headers the same way, with addHeaders and
 * then addTokens filling a fresh map. The static accessors share one instance: initialize replaces
 * it, and getInstance creates it lazily.
 */
package it.melleren.loquis.api;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import it.melleren.loquis.model.ServiceCompletionHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContributionsApi extends BaseApi {

    // member variables
    private static ContributionsApi instance = null;

    /**
     * Always builds a fresh instance and makes it the shared one. Callers holding the previous
     * instance keep it, and observers registered on that old object receive no events raised by
     * the new one.
     */
    public static  ContributionsApi initialize() {
        instance = new ContributionsApi();
        return instance;
    }

    /**
     * Returns the shared instance, creating it only when neither initialize nor an earlier call
     * has set one.
     */
    public static ContributionsApi getInstance() {
        if (instance == null) {
            instance = new ContributionsApi();
        }
        return instance;
    }

    // constructor
    public ContributionsApi() {
    }


    /******* GET TOPIC SUBJECTS *******************************************************************************************************************************************************
     *
     * Fetches the list of contribution subjects; the handler receives the result array as a string.
     * ****************************************************************************************************************************************************************************
     */
    public void subjects(Context context, final ServiceCompletionHandler handler) {
        String url = baseUrl + "/contribute/content/loquis/subjects";

        RequestQueue queue = getQueue(context);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // optString returns "" for a missing field, so a reply without a
                            // status takes the error branch, as does any value other than "ok".
                            if (response.optString("status").equals("ok")) {
                                // getJSONArray throws JSONException when result is absent or not
                                // an array, which sends control to the catch below.
                                JSONArray result = response.getJSONArray("result");
                                // On success, observers are told first and the handler then
                                // receives the array serialised as a JSON string. On the error
                                // branch the order is reversed: handler first, then observers.
                                setChanged();
                                notifyObservers("OnContributionSubjectsOk");
                                if (handler != null) {
                                    handler.onSuccess(result.toString());
                                }
                            } else {
                                if (handler != null) {
                                    handler.onError(-1, response.optString("error_code"));
                                }
                                setChanged();
                                notifyObservers("OnContributionSubjectsError");
                            }
                        } catch (JSONException e) {
                            setChanged();
                            notifyObservers("OnContributionSubjectsError");
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                checkError(error);
                if (handler != null) {
                    // Network and HTTP failures reach the handler with code -1 and Volley's error
                    // text, the same code used for server-reported errors.
                    handler.onError(-1, error.toString());
                }
                setChanged();
                notifyObservers("OnContributionSubjectsError");
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {

                // Volley asks for headers when it sends the request, so a new map is filled on
                // each call and no header state is shared between requests.
                Map<String, String> params = new HashMap<String, String>();
                addHeaders(params);
                addTokens(params);

                return params;
            }
        };
        // The first attempt may wait 30000 ms, and Volley allows at most 3 retries. After each try
        // it adds 1.5 times the current timeout, so the four possible attempts time out at 30000,
        // 75000, 187500 and 468750 ms.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy((int) (TimeUnit.SECONDS.toMillis(30)), 3, 1.5f));
        queue.add(jsObjRequest);
    }

    /******* SUBMIT TOPIC *******************************************************************************************************************************************************
     *
     * Posts a contributed topic.
     * ****************************************************************************************************************************************************************************
     */
    public void submit(Context context, final JSONObject topic, final ServiceCompletionHandler handler) {
        String url = baseUrl + "/contribute/content/loquis/submit";

        RequestQueue queue = getQueue(context);

        // The topic object is sent as the JSON body of the POST.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.POST, url, topic,
                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optString("status").equals("ok")) {
                            setChanged();
                            notifyObservers("OnContributionSubmitOk");
                            if (handler != null) {
                                // Success carries no payload; the handler gets null.
                                handler.onSuccess(null);
                            }
                        } else {
                            if (handler != null) {
                                handler.onError(-1, response.optString("error_code"));
                            }
                            setChanged();
                            notifyObservers("OnContributionSubmitError");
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
                notifyObservers("OnContributionSubmitError");
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> params = new HashMap<String, String>();
                addHeaders(params);
                addTokens(params);

                return params;
            }
        };
        // No retry policy is set, so this POST keeps Volley's default timeout and retry count.
        queue.add(jsObjRequest);
    }
}
