/*
 * Wraps the channel endpoints of a REST service. Each public method builds a URL from baseUrl or
 * baseUrlStudio and queues one Volley request whose headers come from addHeaders, then addTokens.
 * The reply's "status" field decides between success and error: only "ok" counts as success;
 * otherwise the server's error_code, or the transport error text, goes to the handler. Results
 * reach callers as strings, mostly raw JSON, through ServiceCompletionHandler, and most outcomes
 * are also broadcast to observers. Between calls this class holds the singleton and the last
 * channel page in channelList.
 */
package it.melleren.loquis.api;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.volley.DataPart;
import it.melleren.loquis.volley.VolleyMultipartRequest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Channel endpoints. Every call builds its own request on a shared Volley queue, attaches headers from
 * BaseApi, and reports back twice: through the optional handler and as an observer notification
 * carrying a fixed event string. Observers match on those exact strings, so renaming one breaks
 * them.
 */
public class ChannelApi extends BaseApi {

    /**
     * initialize() always replaces this with a new object, while getInstance() creates one only
     * when none exists, so a caller that kept an older reference goes on using that object and its
     * own channelList.
     */
    private static ChannelApi instance;
    /**
     * Last channel page from a successful query. Each success replaces it wholesale rather than
     * appending to it. It starts as an empty array and becomes null after resetList(), so readers
     * must check for null.
     */
    public JSONArray channelList = new JSONArray();

    /**
     * Creates a fresh instance unconditionally, dropping the previous one together with its
     * channelList.
     */
    public static ChannelApi initialize() {
        instance = new ChannelApi();
        return instance;
    }

    public static ChannelApi getInstance() {
        if (instance == null)
            instance = new ChannelApi();
        return instance;
    }


    /**
     * Reads paging and filters from args, and every key is optional: a missing or unreadable key
     * is skipped. A null args leaves the defaults page 1 and page_size 20, because the resulting
     * exception is swallowed as well. On success the result array is stored in channelList before
     * the handler gets its string form; observers are told only about failures.
     */
    public void query(Context context, final JSONObject args, final ServiceCompletionHandler handler) {
        int page_size = 20;
        try {
            page_size = args.getInt("page_size");
        } catch (Exception ignored) {
        }
        int page = 1;
        try {
            page = args.getInt("page");
        } catch (Exception ignored) {
        }
        // Example: args {"page":2,"query":"a b","lat":45.1} gives
        // <baseUrl>/channels?page=2&page_size=20&query=a+b&lat=45.1, with no other parameters
        // appended.
        String url = baseUrl + "/channels" + "?page=" + page + "&page_size=" + page_size;
        try {
            // Only query is URL-encoded; the values appended below go in verbatim, so they must
            // already be valid inside a query string.
            url = url + "&query=" + URLEncoder.encode(args.getString("query"), "UTF-8");
        } catch (Exception ignored) {
        }
        try {
            url = url + "&lat=" + args.getString("lat");
        } catch (Exception ignored) {
        }
        try {
            url = url + "&lon=" + args.getString("lon");
        } catch (Exception ignored) {
        }
        try {
            url = url + "&category_id=" + args.getString("category_id");
        } catch (Exception ignored) {
        }
        try {
            url = url + "&filter=" + args.getString("filter");
        } catch (Exception ignored) {
        }
        try {
            url = url + "&user_id=" + args.getString("user_id");
        } catch (Exception ignored) {
        }
        try {
            url = url + "&followed_by=" + args.getString("followed_by");
        } catch (Exception ignored) {
        }
        int method = Request.Method.GET;

        // Headers are rebuilt each time Volley asks for them, always in the order addHeaders, then
        // addTokens.
        RequestQueue queue = getQueue(context);
        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(method, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            LLog.log(response.toString());
                            // optString returns "" when status is missing, so a reply without it
                            // is treated as an error.
                            if (response.optString("status").equals(("ok"))) {
                                // channelList is assigned before the handler runs, so the handler
                                // can already read the new page from it.
                                channelList = response.getJSONArray("result");
                                if (handler != null)
                                    handler.onSuccess(channelList.toString());
                            } else {
                                // The handler gets -1 and the server's error_code, or "" if the
                                // reply carries none.
                                if (handler != null)
                                    handler.onError(-1, response.optString("error_code"));
                                setChanged();
                                notifyObservers("OnChannelListError");
                            }
                        } catch (JSONException e) {
                            // If result is missing or is not an array, getJSONArray throws and
                            // only observers hear of it: the handler gets no callback, and
                            // channelList keeps its previous value.
                            setChanged();
                            notifyObservers("OnChannelListError");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // checkError from BaseApi runs first, before the handler or observers see
                        // the failure.
                        checkError(error);
                        if (handler != null)
                            handler.onError(-1, error.toString());
                        setChanged();
                        notifyObservers("OnChannelListError");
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
        // Volley adds the current timeout times 1.5 after each failed attempt, so up to four
        // attempts run, with timeouts of 30, 75, 187.5 and 468.75 seconds.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30), 3, 1.5f));
        queue.add(jsonObjectRequest);
    }

    /**
     * Sets the list to null, not to an empty array; the next successful query replaces it.
     */
    public void resetList() {
        channelList = null;
    }

    /**
     * args is sent as the PUT body. On a transport failure the handler gets the error and
     * observers hear "OnChannelFollowError".
     */
    public void follow(Context context, String channel_id, final JSONObject args, final ServiceCompletionHandler handler) {
        // channel_id is inserted as given, so a null id yields the path /channels/null/follow.
        String url = baseUrl + "/channels/" + channel_id + "/follow";
        int method = Request.Method.PUT;
        RequestQueue queue = getQueue(context);
        JsonObjectRequest request = new JsonObjectRequest(method, url, args, new Response.Listener<JSONObject>() {
            @Override

            public void onResponse(JSONObject response) {
                // On success observers are notified before the handler, and the handler receives
                // null rather than the reply.
                if (response.optString("status").equals(("ok"))) {
                    boolean flag = args.optBoolean("follow");
                    setChanged();
                    notifyObservers("OnChannelFollowChanged");
                    if (handler != null)
                        handler.onSuccess(null);
                } else {
                    if (handler != null)
                        handler.onError(-1, response.optString("error_code"));
                    setChanged();
                    notifyObservers("OnChannelFollowError");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                checkError(error);
                if (handler != null)
                    handler.onError(-1, error.toString());
                setChanged();
                notifyObservers("OnChannelFollowError");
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
        // With no retry policy of its own, this request keeps Volley's default timeout and retry
        // settings, unlike query.
        queue.add(request);
    }

    /**
     * Posts a multipart form to the studio host. params supplies the plain fields through
     * getParams, and params1 supplies the DataPart entries through getByteData. Both maps are
     * handed over as given.
     */
    public void uploadPicture(Context context, final Map<String, String> params, final Map<String, DataPart> params1, final ServiceCompletionHandler handler) {
        String url = baseUrlStudio + "/channel-pictures";
        int method = Request.Method.POST;
        RequestQueue requestQueue = getQueue(context);
        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(method, url,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {
                            // The body is parsed from raw bytes because this request yields a
                            // NetworkResponse rather than JSON. A body that is not a JSON object
                            // throws, and only observers hear the failure.
                            JSONObject obj = new JSONObject(new String(response.data));
                            if (obj.optString("status").equals(("ok"))) {
                                setChanged();
                                notifyObservers("OnChannelPictureUploadOk");
                                if (handler != null) {
                                    // result is read as a string and passed on as the picture id;
                                    // optString gives "" when it is absent.
                                    String pictureId = obj.optString("result");
                                    handler.onSuccess(pictureId);
                                }
                            } else {
                                if (handler != null)
                                    handler.onError(-1, obj.optString("error_code"));
                                setChanged();
                                notifyObservers("OnChannelPictureUploadError");
                            }
                        } catch (JSONException e) {
                            setChanged();
                            notifyObservers("OnChannelPictureUploadError");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Unlike the other calls, observers are told before the handler,
                        // checkError is not called, and the handler gets code -1002 instead of -1.
                        setChanged();
                        notifyObservers("OnChannelPictureUploadError");
                        String message = error.toString();
                        // Prefers the server's error_code from the error body. If there is no
                        // network response, as on a timeout, or the body is not JSON, the
                        // exception is swallowed and the message stays error.toString(). A JSON
                        // body without error_code yields an empty message.
                        try {
                            String json_error = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                            JSONObject error_obj = new JSONObject(json_error);
                            message = error_obj.optString("error_code");
                        } catch (Exception ignored) {

                        }
                        if (handler != null)
                            handler.onError(-1002, message);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                return params1;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        };

        // One retry with multiplier 1.0: the first attempt gets 60 seconds and the retry 120,
        // since Volley adds the timeout times the multiplier after a failure.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(60), 1, 1.0f));
        requestQueue.add(multipartRequest);
    }

    public void update(Context context, final JSONObject args, final ServiceCompletionHandler handler) {
        String url = baseUrlStudio + "/channels/";
        int method = Request.Method.POST;
        String channel_id = null;
        boolean add_new;
        // getString throws when "id" is absent, leaving channel_id null. For
        // {"id":"42","name":"x"}, the whole object, id included, goes to
        // <baseUrlStudio>/channels/42. Without an id, it goes to <baseUrlStudio>/channels/ with
        // the trailing slash.
        try {
            channel_id = args.getString("id");
            add_new = false;
            url = url + channel_id;
        } catch (Exception e) {
            add_new = true;
        }

        RequestQueue queue = getQueue(context);
        // existing channels are updated with PUT, new ones are created with POST
        JsonObjectRequest request = new JsonObjectRequest(channel_id != null ? Request.Method.PUT : method, url, args, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optString("status").equals(("ok"))) {
                    JSONObject channel_obj = response.optJSONObject("result");
                    setChanged();
                    notifyObservers("OnChannelUpdated");
                    if (handler != null)
                        handler.onSuccess(response.toString());
                } else {
                    // On a non-ok reply the handler gets the entire reply as JSON text, not just
                    // error_code as the other calls give.
                    if (handler != null)
                        handler.onError(-1, response.toString());
                    setChanged();
                    notifyObservers("OnChannelUpdateError");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same extraction as uploadPicture: error_code from the body when it parses, else
                // the transport error text. Here the handler is called first, then observers.
                String message = error.toString();
                try {
                    String json_error = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    JSONObject error_obj = new JSONObject(json_error);
                    message = error_obj.optString("error_code");
                } catch (Exception ignored) {

                }
                if (handler != null)
                    handler.onError(-1, message);
                setChanged();
                notifyObservers("OnChannelUpdateError");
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
        queue.add(request);
    }

    /**
     * page comes from the caller and page_size is fixed at 200. Only lat and lon are read from
     * args, and a null args just omits them because the exception is caught.
     */
    public void listFollowers(Context context, int channel_id, final JSONObject args, int page, final ServiceCompletionHandler handler) {
        int page_size = 200;
        String url = baseUrl + "/channels/" + channel_id + "/followers?page=" + page + "&page_size=" + page_size;
        try {
            url = url + "&lat=" + args.getString("lat");
        } catch (Exception ignored) {
        }
        try {
            url = url + "&lon=" + args.getString("lon");
        } catch (Exception ignored) {
        }
        int method = Request.Method.GET;

        RequestQueue queue = getQueue(context);
        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(method, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            LLog.log(response.toString());
                            // Unlike query, the follower array is not stored. Observers hear of
                            // success before the handler gets the array's JSON text.
                            if (response.optString("status").equals(("ok"))) {
                                JSONArray follower_list = response.getJSONArray("result");
                                setChanged();
                                notifyObservers("OnFollowerListOk");
                                if (handler != null)
                                    handler.onSuccess(follower_list.toString());
                            } else {
                                if (handler != null)
                                    handler.onError(-1, response.optString("error_code"));
                                setChanged();
                                notifyObservers("OnFollowerListError");
                            }
                        } catch (JSONException e) {
                            setChanged();
                            notifyObservers("OnFollowerListError");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        checkError(error);
                        if (handler != null)
                            handler.onError(-1, error.toString());
                        setChanged();
                        notifyObservers("OnFollowerListError");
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
        // Same retry schedule as query: up to four attempts, starting at 30 seconds and growing by
        // 1.5 times the current timeout.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30), 3, 1.5f));
        queue.add(jsonObjectRequest);
    }

    /**
     * With locale set, the path becomes /channels/locale:<channel_id>, e.g. channel_id "abc" gives
     * /channels/locale:abc.
     */
    public void get(Context context, String channel_id, boolean locale, final ServiceCompletionHandler handler) {
        String url = baseUrl + "/channels/";
        if (locale)
            url = url + "locale:";
        url = url + channel_id;
        int method = Request.Method.GET;
        RequestQueue queue = getQueue(context);
        JsonObjectRequest request = new JsonObjectRequest(method, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The handler gets the whole reply, status included, not only its result.
                if (response.optString("status").equals(("ok"))) {
                    setChanged();
                    notifyObservers("OnChannelOk");
                    if (handler != null)
                        handler.onSuccess(response.toString());
                } else {
                    if (handler != null)
                        handler.onError(-1, response.optString("error_code"));
                    setChanged();
                    notifyObservers("OnChannelError");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                checkError(error);
                if (handler != null)
                    handler.onError(-1, error.toString());
                setChanged();
                notifyObservers("OnChannelError");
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
        queue.add(request);
    }

    /**
     * Deletion goes to the studio base URL.
     */
    public void delete(Context context, String channel_id, final ServiceCompletionHandler handler) {
        String url = baseUrlStudio + "/channels/";
        url = url + channel_id;
        int method = Request.Method.DELETE;
        RequestQueue queue = getQueue(context);
        JsonObjectRequest request = new JsonObjectRequest(method, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // As with get, success passes the whole reply to the handler.
                if (response.optString("status").equals(("ok"))) {
                    setChanged();
                    notifyObservers("OnChannelDeleteOk");
                    if (handler != null)
                        handler.onSuccess(response.toString());
                } else {
                    if (handler != null)
                        handler.onError(-1, response.optString("error_code"));
                    setChanged();
                    notifyObservers("OnChannelDeleteError");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                checkError(error);
                if (handler != null)
                    handler.onError(-1, error.toString());
                setChanged();
                notifyObservers("OnChannelDeleteError");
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
        queue.add(request);
    }
}
