/*
 * Wraps four product endpoints of the backend (paid-product info, paid-purchase claim, gift info,
 * gift claim), each sent as a Volley JSON request on the shared queue with the same headers and
 * retry policy. Each reply goes two ways: the optional ServiceCompletionHandler gets a string, and
 * observers get an event name, "OnProduct…" for the info calls and "OnProductClaim…" for the
 * claims. A reply counts as success only when its "status" field is "ok" and it holds a "result"
 * object. Callers reach the single object through initialize or getInstance.
 */
package it.melleren.loquis.api;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.ServiceCompletionHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductApi extends BaseApi {

    /**
     * Single shared object. initialize always replaces it with a new one, while getInstance
     * creates one only when none exists yet.
     */
    private static ProductApi instance;
    public static ProductApi initialize() { return instance = new ProductApi();}
    public static ProductApi getInstance() { if (instance==null) instance = new ProductApi(); return instance;}


    /**
     * Fetches paid-product info for a channel. The handler receives only the inner "result" object
     * as a string, not the whole reply.
     */
    public void get(Context context,final Integer channelId,String promoCode,final ServiceCompletionHandler handler) {
        String url = baseUrl + "/products/channel/"+channelId+"/google_iap/info";
        // The promo code is percent-encoded so it cannot break the query string, e.g. "A B&C"
        // becomes "A%20B%26C". With a null code the URL has no query at all.
        if (promoCode!=null) url +="?promo_code="+Uri.encode(promoCode);

        // All calls share one RequestQueue built from the application context.
        RequestQueue queue = getQueue(context);

        // Success and failure are both reported asynchronously through the two listeners. This
        // method returns as soon as the request is queued.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            LLog.log(response.toString());
                            // optString gives "" when "status" is missing, so a reply without it
                            // is handled as an error with whatever "error_code" holds.
                            if (response.optString("status").equals("ok")) {
                                // getJSONObject throws when "result" is missing or not an object.
                                // Control then jumps to the catch, so the success notifications
                                // below are skipped.
                                JSONObject result = response.getJSONObject("result");

                                // setChanged must come right before notifyObservers, or no
                                // observer would be told. On success observers hear first and the
                                // handler second.
                                setChanged();
                                notifyObservers("OnProductOk");

                                if (handler != null) handler.onSuccess(result.toString());
                            }
                            else {
                                // The handler always gets -1 as its code, and the server's
                                // "error_code" text, or "" when absent. Here the handler is told
                                // before the observers.
                                if (handler!=null) handler.onError(-1,response.optString("error_code"));
                                setChanged();
                                notifyObservers("OnProductError");
                            }

                        } catch (JSONException e) {
                            // Only observers learn of a malformed reply. The handler gets neither
                            // onSuccess nor onError on this path.
                            setChanged();
                            notifyObservers("OnProductError");
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport, HTTP and timeout failures land here after Volley has used up its
                // retries. The handler gets the VolleyError's text.
                checkError(error);

                if (handler!=null) handler.onError(-1,error.toString());
                setChanged();
                notifyObservers("OnProductError");

            }
        }){
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls this for each attempt, so every retry gets a freshly built header
                // map.
                HashMap<String, String> headers = new HashMap<String, String>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }

        };

        // set the retry policy
        req.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                3, // maxNumRetries = 0 means no retry
                1.5f));

        // With the policy above, each attempt waits longer than the last, as Volley adds timeout ×
        // 1.5 after each retry: 30 s, then 75 s, 187.5 s and 468.75 s. That is up to four attempts
        // in all.
        queue.add(req);

    }

    /**
     * Sends a Google in-app purchase token for a channel to be claimed on the server. Unlike get,
     * success hands the whole reply to the handler, not just "result".
     */
    public void claim(Context context,final Integer channelId,String purchaseToken,String promoCode,final ServiceCompletionHandler handler) {
        String url = baseUrl + "/products/channel/"+channelId+"/google_iap/claim";

        RequestQueue queue = getQueue(context);

        // The JSON body carries the fixed app package, the token and, only when given, the promo
        // code. Any exception while building it is dropped, and the request is still sent with
        // whatever keys were set.
        JSONObject params = new JSONObject();
        try {
            params.put("app_package","it.melleren.loquis");
            params.put("purchase_token",purchaseToken);
            if (promoCode!=null) params.put("promo_code",promoCode);
        }
        catch (Exception e) {
        }

        // A POST with a body; the reply handling mirrors get but fires claim-specific event names.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url,params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            LLog.log(response.toString());
                            if (response.optString("status").equals("ok")) {
                                // result is not passed on. Reading it still makes a reply with
                                // status "ok" but no "result" object fall into the catch below.
                                JSONObject result = response.getJSONObject("result");

                                setChanged();
                                notifyObservers("OnProductClaimOk");

                                // The full reply string goes to the handler here, so callers must
                                // look inside its "result" themselves.
                                if (handler != null) handler.onSuccess(response.toString());
                            }
                            else {
                                if (handler!=null) handler.onError(-1,response.optString("error_code"));
                                setChanged();
                                notifyObservers("OnProductClaimError");
                            }

                        } catch (JSONException e) {
                            // As in get, a JSON parse failure reaches only observers, never the
                            // handler.
                            setChanged();
                            notifyObservers("OnProductClaimError");
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                checkError(error);

                if (handler!=null) handler.onError(-1,error.toString());
                setChanged();
                notifyObservers("OnProductClaimError");

            }
        }){
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }

        };

        // set the retry policy
        req.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                3, // maxNumRetries = 0 means no retry
                1.5f));

        // Same retry schedule as get: up to four attempts with growing timeouts.
        queue.add(req);

    }

    /**
     * Fetches gift info for a channel. It reports under the same "OnProductOk" and
     * "OnProductError" names as get, so observers cannot tell the two calls apart by event name.
     */
    public void gift_info(Context context,final Integer channelId,final ServiceCompletionHandler handler) {
        String url = baseUrl + "/products/channel/"+channelId+"/gift/info";

        RequestQueue queue = getQueue(context);

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            LLog.log(response.toString());
                            if (response.optString("status").equals("ok")) {
                                JSONObject result = response.getJSONObject("result");

                                setChanged();
                                notifyObservers("OnProductOk");

                                // Like get, only the inner "result" object is handed to the
                                // handler.
                                if (handler != null) handler.onSuccess(result.toString());
                            }
                            else {
                                if (handler!=null) handler.onError(-1,response.optString("error_code"));
                                setChanged();
                                notifyObservers("OnProductError");
                            }

                        } catch (JSONException e) {
                            setChanged();
                            notifyObservers("OnProductError");
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                checkError(error);

                if (handler!=null) handler.onError(-1,error.toString());
                setChanged();
                notifyObservers("OnProductError");

            }
        }){
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }

        };

        // set the retry policy
        req.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                3, // maxNumRetries = 0 means no retry
                1.5f));

        queue.add(req);

    }

    /**
     * Redeems a gift code for a channel. It uses the same claim event names as claim, and on
     * success it likewise passes the whole reply to the handler.
     */
    public void gift_claim(Context context,final Integer channelId,String code,final ServiceCompletionHandler handler) {
        String url = baseUrl + "/products/channel/"+channelId+"/gift/claim";
        RequestQueue queue = getQueue(context);

        JSONObject params = new JSONObject();
        try {
            params.put("app_package","it.melleren.loquis");
            // Without a code the body holds only the package name. The request is sent anyway, and
            // the server's reply decides the outcome.
            if (code!=null) params.put("code",code);
        }
        catch (Exception e) {
        }

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url,params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            LLog.log(response.toString());
                            if (response.optString("status").equals("ok")) {
                                JSONObject result = response.getJSONObject("result");

                                setChanged();
                                notifyObservers("OnProductClaimOk");

                                // Reached only once "result" was read without error above, though
                                // the handler gets the full reply string.
                                if (handler != null) handler.onSuccess(response.toString());
                            }
                            else {
                                if (handler!=null) handler.onError(-1,response.optString("error_code"));
                                setChanged();
                                notifyObservers("OnProductClaimError");
                            }

                        } catch (JSONException e) {
                            setChanged();
                            notifyObservers("OnProductClaimError");
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                checkError(error);

                if (handler!=null) handler.onError(-1,error.toString());
                setChanged();
                notifyObservers("OnProductClaimError");

            }
        }){
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }

        };

        // set the retry policy
        req.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                3, // maxNumRetries = 0 means no retry
                1.5f));

        // Queued like the other three calls, with the same headers and retry schedule.
        queue.add(req);

    }
}
