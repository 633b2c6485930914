/*
 * Calls the comment endpoints nested under a loqui: listing one page of comments, and reporting,
 * liking, writing and deleting a comment. Each method builds one Volley request with headers from
 * addHeaders, then addTokens, and answers only through the optional handler, with no observer
 * notifications. A reply counts as success only when status equals "ok". Otherwise the handler
 * gets -1 with error_code, or with the transport error text after checkError. Only list returns
 * data; the other four pass null on success.
 */
package it.melleren.loquis.api;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import it.melleren.loquis.model.ServiceCompletionHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentApi extends BaseApi {

    /**
     * initialize() always replaces the shared instance; getInstance() creates one only when none
     * exists.
     */
    private static CommentApi instance;

    public static CommentApi initialize() {
        instance = new CommentApi();
        return instance;
    }

    public static CommentApi getInstance() {
        if (instance == null)
            instance = new CommentApi();
        return instance;
    }


    /**
     * The query options are fixed and only page varies. For example, page 3 gives
     * <baseUrl>/loquis/<loqui_id>/comments?expand_replies=5&page_size=20&page=3&comments_order=most_recent.
     */
    public void list(Context context, String loqui_id, int page, final ServiceCompletionHandler handler) {
        String url = baseUrl + "/loquis/" + loqui_id + "/comments?expand_replies=5&page_size=20&page=" + page + "&comments_order=most_recent";
        int method = Request.Method.GET;
        RequestQueue queue = getQueue(context);
        JsonObjectRequest request = new JsonObjectRequest(method, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.optString("status").equals(("ok"))) {
                        // result must be a JSON object. If it is missing or of another type,
                        // getJSONObject throws, the exception is ignored, and the handler is never
                        // called, so a caller waiting on it gets no reply.
                        JSONObject result = response.getJSONObject("result");
                        if (handler != null)
                            handler.onSuccess(result.toString());
                    } else {
                        if (handler != null)
                            handler.onError(-1, response.optString("error_code"));
                    }
                } catch (JSONException ignored) {

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                checkError(error);
                if (handler != null)
                    handler.onError(-1, error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                addHeaders(params);
                addTokens(params);
                return params;
            }
        };
        // list is the only call here that sets a retry policy: up to four attempts, at 30, 75,
        // 187.5 and 468.75 seconds. The other four keep Volley's default settings.
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30), 3, 1.5f));
        queue.add(request);
    }

    /**
     * args is sent unchanged as the PUT body to
     * <baseUrl>/loquis/<loqui_id>/comments/<comment_id>/report, and success reports null to the
     * handler.
     */
    public void report(Context context, String loqui_id, String comment_id, final JSONObject args, final ServiceCompletionHandler handler) {
        String url = baseUrl + "/loquis/" + loqui_id + "/comments/" + comment_id + "/report";
        int method = Request.Method.PUT;
        RequestQueue queue = getQueue(context);
        JsonObjectRequest request = new JsonObjectRequest(method, url, args, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optString("status").equals(("ok"))) {
                    if (handler != null)
                        handler.onSuccess(null);
                } else {
                    if (handler != null)
                        handler.onError(-1, response.optString("error_code"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                checkError(error);
                if (handler != null)
                    handler.onError(-1, error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                addHeaders(params);
                addTokens(params);
                return params;
            }
        };
        queue.add(request);
    }

    /**
     * Same shape as report, but aimed at /like. This method does not read args; its contents go to
     * the server unchanged as the PUT body.
     */
    public void like(Context context, String loqui_id, String comment_id, final JSONObject args, final ServiceCompletionHandler handler) {
        String url = baseUrl + "/loquis/" + loqui_id + "/comments/" + comment_id + "/like";
        int method = Request.Method.PUT;
        RequestQueue queue = getQueue(context);
        JsonObjectRequest request = new JsonObjectRequest(method, url, args, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optString("status").equals(("ok"))) {
                    if (handler != null)
                        handler.onSuccess(null);
                } else {
                    if (handler != null)
                        handler.onError(-1, response.optString("error_code"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                checkError(error);
                if (handler != null)
                    handler.onError(-1, error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                addHeaders(params);
                addTokens(params);
                return params;
            }
        };
        queue.add(request);
    }

    /**
     * Posts args to the loqui's comment collection. The handler gets null on success, so the
     * server's reply, including any created comment, is not passed to the caller.
     */
    public void write(Context context, String loqui_id, final JSONObject args, final ServiceCompletionHandler handler) {
        String url = baseUrl + "/loquis/" + loqui_id + "/comments";
        int method = Request.Method.POST;
        RequestQueue queue = getQueue(context);
        JsonObjectRequest request = new JsonObjectRequest(method, url, args, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optString("status").equals(("ok"))) {
                    if (handler != null)
                        handler.onSuccess(null);
                } else {
                    if (handler != null)
                        handler.onError(-1, response.optString("error_code"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                checkError(error);
                if (handler != null)
                    handler.onError(-1, error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                addHeaders(params);
                addTokens(params);
                return params;
            }
        };
        queue.add(request);
    }

    /**
     * args becomes the body of the DELETE request; a null args sends no body.
     */
    public void delete(Context context, String loqui_id, String comment_id, final JSONObject args, final ServiceCompletionHandler handler) {
        String url = baseUrl + "/loquis/" + loqui_id + "/comments/" + comment_id;
        int method = Request.Method.DELETE;
        RequestQueue queue = getQueue(context);
        JsonObjectRequest request = new JsonObjectRequest(method, url, args, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optString("status").equals(("ok"))) {
                    if (handler != null)
                        handler.onSuccess(null);
                } else {
                    if (handler != null)
                        handler.onError(-1, response.optString("error_code"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                checkError(error);
                if (handler != null)
                    handler.onError(-1, error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                addHeaders(params);
                addTokens(params);
                return params;
            }
        };
        queue.add(request);
    }
}
