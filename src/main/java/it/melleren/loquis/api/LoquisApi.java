/*
 * Wraps the loquis HTTP endpoints in Volley requests: each public method builds a URL from its
 * arguments, queues one request and turns the reply into an observer event plus an optional
 * completion-handler call. The JSON replies share one format, with a "status" field that must
 * equal "ok", a "result" payload, and an "error_code" used for failure text. Only query keeps
 * state: it replaces the public loquisList with the page it receives before telling observers.
 * Every request gets its headers from addHeaders and then addTokens, and only query, listLikers
 * and the two uploads set their own retry policy.
 */
package it.melleren.loquis.api;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.volley.DataPart;
import it.melleren.loquis.volley.VolleyMultipartRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the loquis endpoints. Reads, likes and plays go to baseUrl, while uploads, create and
 * update, publish and delete go to baseUrlStudio; query uses baseUrlStudio only when asked to.
 * Each call reports twice: through observer events named by string and through the
 * completionHandler, which may be null. All calls share one RequestQueue built from the
 * application Context of the first call.
 */
public class LoquisApi extends BaseApi {

    /**
     * Shared object handed out by getInstance; initialize and getInstance both assign it.
     */
    private static LoquisApi instance;

    /**
     * Holds the "result" array of the last successful query, replaced whole each time rather than
     * appended to. It starts as an empty array and is null after resetList.
     */
    public JSONArray loquisList = new JSONArray();

    /**
     * Always builds a new object and makes it the shared one, even if one exists. State held by
     * the previous object, such as loquisList, is no longer reached through getInstance
     * afterwards.
     */
    public static LoquisApi initialize() {
        instance = new LoquisApi();
        return instance;
    }

    /**
     * Creates the shared object only on the first call when initialize has not run, and otherwise
     * returns the existing one.
     */
    public static LoquisApi getInstance() {
        if(instance == null)
            instance = new LoquisApi();
        return instance;
    }


    /**
     * Get loquis list
     * @param context object
     * @param params
     */
    public void query(final Context context, final JSONObject params, final int pageSize, ServiceCompletionHandler completionHandler) {

        // Read requested page
        int page = 1;
        // A missing or non-integer "page" leaves page at 1. Because this catch takes any
        // Exception, a null params passes here, but the later lookups catch only JSONException, so
        // params must not be null.
        try {
            page = params.getInt("page");
        } catch (Exception e) {
            // None
        }
        // Appended values other than query are not encoded. Further down only spaces are turned into %20; every
        // other character goes into the URL as given.
        String url = baseUrl + "/loquis?page=" + page + "&page_size=" + pageSize;

        // Check for studioapi
        try {
            // The value is never used; only whether getString succeeds matters, so any present
            // "__studioapi" key sends the query to the studio host.
            params.getString("__studioapi");
            // The URL is rebuilt from the start with the same page and page_size, so it must
            // happen before any optional parameter is appended.
            url = baseUrlStudio + "/loquis?page=" + page + "&page_size=" + pageSize;
        } catch (JSONException e) {
            LLog.log("LoquisApi not query");
        }

        // Add additional params
        try {
            // Only the query text is percent-encoded. For example, page 2, page size 20 and query
            // "rock bar" give baseUrl + "/loquis?page=2&page_size=20&query=rock%20bar".
            url += "&query=" + Uri.encode(params.getString("query"));
        } catch (JSONException e) {
            LLog.log("LoquisApi not query");
        }
        try {
            // The order value goes in as given, so a value holding '&' or '=' would split into
            // extra URL parameters.
            url += "&order=" + params.getString("order");
        } catch (JSONException e) {
            LLog.log("LoquisApi not query");
        }
        try {
            // Both values are read before either is appended. If "lon" is missing, neither lat nor
            // lon is added, so the URL never carries one coordinate without the other.
            String lat = params.getString("lat");
            String lon = params.getString("lon");
            url += "&lat=" + lat;
            url += "&lon=" + lon;
        } catch (JSONException e) {
            // None
        }
        // Radius must be readable as an int; otherwise it is left out and the rest of the URL is
        // still built.
        try {
            url += "&radius=" + params.getInt("radius");
        } catch (JSONException e) {
            // None
        }
        // channel_id and the playlist_id below follow the same rule: each is added only when
        // readable as an int, and each is independent of the other.
        try {
            url += "&channel_id=" + params.getInt("channel_id");
        } catch (JSONException e) {
            // None
        }
        try {
            url += "&playlist_id=" + params.getInt("playlist_id");
        } catch (JSONException e) {
            // None
        }
        // Filter is appended unencoded, like order. Its spaces are still turned into %20 by the
        // replace step further down.
        try {
            url += "&filter=" + params.getString("filter");
        } catch (JSONException e) {
            LLog.log("LoquisApi not filter");
        }



        // Replace encoded character
        url = url.replace(" ", "%20");

        // Request a string response from the provided URL.
        RequestQueue queue = getQueue(context);
        // A reply whose body is not a JSON object never reaches onResponse; Volley reports it to
        // the error listener as a parse error.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            LLog.log(response.toString());
                            // optString gives "" for a missing status, so a reply without "status"
                            // takes the error branch.
                            if(response.optString("status").equals("ok")) {
                                // Read result object
                                loquisList = response.getJSONArray("result");
                                // loquisList is replaced before observers are told, so observers
                                // of OnLoquisListOk that read loquisList see the new page.
                                // getJSONArray throws if "result" is missing or not an array,
                                // which lands in the catch below.
                                setChanged();
                                notifyObservers("OnLoquisListOk");

                                // Invoke delegate method
                                if (completionHandler != null)
                                    completionHandler.onSuccess(loquisList.toString());
                            } else {
                                // Error
                                if (completionHandler != null)
                                    completionHandler.onError(-1, response.optString("error_code"));

                                // On a non-ok status the handler gets "error_code", or "" when the
                                // reply has none.
                                setChanged();
                                notifyObservers("OnLoquisListError");
                            }
                        } catch (JSONException e) {
                            // JSON Exception
                            if (completionHandler != null)
                                completionHandler.onError(-1, e.getLocalizedMessage());

                            setChanged();
                            notifyObservers("OnLoquisListError");
                        }


                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // checkError runs before the completion handler and observers hear of the
                        // failure.
                        checkError(error);

                        String errorString = error.toString();

                        // Invoke delegate method
                        if (completionHandler != null)
                            completionHandler.onError(-1, errorString);

                        setChanged();
                        notifyObservers("OnLoquisListError");
                    }
                }) {
            /**
             *  Add headers required for the API endpoint
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A fresh map per call; base headers go in first, then tokens, so a key added by
                // both ends up with the token value.
                Map<String, String> map = new HashMap<>();
                // Add headers
                addHeaders(map);
                // Add tokens
                addTokens(map);

                // Accept-Language is sent only when params carries that key. params is the object
                // captured by the call, read when Volley asks for headers.
                try {
                    // Accept language header
                    map.put("Accept-Language", params.getString("Accept-Language"));
                } catch (JSONException e) {
                }

                return map;
            }
        };

        // A 10 s first timeout with 3 retries and a 1.5 backoff. Volley adds timeout × 1.5 on each
        // retry, so the attempts wait 10000, 25000, 62500 and 156250 ms, at most four attempts in
        // all.
        int socketTimeout = (int) TimeUnit.SECONDS.toMillis(10);
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 3, 1.5f);
        jsonObjectRequest.setRetryPolicy(policy);
        queue.add(jsonObjectRequest);

    }

    /**
     * Reset loquis list
     */
    public void resetList() {
        // After this, loquisList is null until the next successful query assigns a new array, so
        // code reading it in between must handle null.
        loquisList = null;
    }


    /**
     * Upload an audio file to the studio API as a multipart request.
     */
    public void uploadAudio(Context context, Map<String, String> params, Map<String, DataPart> datapart, ServiceCompletionHandler completionHandler) {

        // Set endpoint
        String url = baseUrlStudio + "/loquis-audios";

        // Create request queue
        RequestQueue queue = getQueue(context);

        // Create the multipart upload request
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST,  url,

                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {
                            // The raw bytes are decoded and parsed by hand because a multipart
                            // request yields a NetworkResponse, not a parsed JSON object. A body
                            // that is not JSON throws JSONException and goes to the catch below.
                            String resultResponse = new String(response.data);
                            JSONObject responseObject = new JSONObject(resultResponse);

                            if(responseObject.optString("status").equals("ok")) {
                                // Response is ok
                                setChanged();
                                notifyObservers("OnLoquisAudioUploadOk");

                                // Invoke delegate method
                                if (completionHandler != null) {
                                    // The handler receives the "result" value as text: "" if it is
                                    // absent, or its JSON text if it is an object.
                                    String entityId = responseObject.optString("result");
                                    completionHandler.onSuccess(entityId);
                                }
                            } else {
                                // Error
                                if (completionHandler != null)
                                    completionHandler.onError(-1, responseObject.optString("error_code"));

                                setChanged();
                                notifyObservers("OnLoquisAudioUploadError");
                            }

                        } catch (JSONException e) {
                            // Error
                            if (completionHandler != null)
                                completionHandler.onError(-1, e.getLocalizedMessage());

                            setChanged();
                            notifyObservers("OnLoquisAudioUploadError");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Observers are told of the failure before the error text is worked out,
                        // so they cannot read the message; only the handler gets it.
                        setChanged();
                        notifyObservers("OnLoquisAudioUploadError");

                        String errorMessage = error.toString();
                        try {
                            // networkResponse is null when no reply arrived, as with a timeout or
                            // no connection. The exception is swallowed and the message stays
                            // error.toString(), as it also does for a body that is not JSON.
                            String responseBody = new String( error.networkResponse.data, StandardCharsets.UTF_8);
                            JSONObject errors = new JSONObject( responseBody );
                            // If the JSON body has no "error_code", optString gives "", so the
                            // handler then receives an empty message rather than error.toString().
                            errorMessage = errors.optString("error_code");
                        } catch (Exception errz) {}


                        // Error
                        if (completionHandler != null)
                            completionHandler.onError(-1002, errorMessage);

                    }
                }) {
            /*
             * Text parameters sent with the upload
             * */
            @Override
            protected Map<String, String> getParams() {
                // The caller's map is returned as given, with no copy made here.
                return params;
            }

            /*
             * File parts sent with the upload
             * */
            @Override
            protected Map<String, DataPart> getByteData() {
                // Same as getParams: the caller's file parts map is returned as given.
                return datapart;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Unlike query, no Accept-Language header is added to uploads.
                HashMap<String, String> headers = new HashMap<>();

                // Add headers
                addHeaders(headers);
                // Add tokens
                addTokens(headers);

                return headers;
            }
        };

        //adding the request to volley
        int socketTimeout = (int) TimeUnit.SECONDS.toMillis(60);
        // One 60 s attempt plus one retry. The backoff of 1 doubles the timeout, so the retry
        // waits 120000 ms.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        volleyMultipartRequest.setRetryPolicy(policy);
        queue.add(volleyMultipartRequest);
    }

    /**
     * Upload a picture to the studio API as a multipart request.
     */
    public void uploadPicture(Context context, Map<String, String> params, Map<String, DataPart> datapart, ServiceCompletionHandler completionHandler) {

        // Set endpoint
        String url = baseUrlStudio + "/loquis-pictures";

        // Create request queue
        RequestQueue queue = getQueue(context);

        // Create the multipart upload request
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST,  url,

                new Response.Listener<NetworkResponse>() {
                    // Handles replies exactly as uploadAudio does, but fires the OnLoquisPicture
                    // events instead of the audio ones.
                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {
                            String resultResponse = new String(response.data);
                            JSONObject responseObject = new JSONObject(resultResponse);

                            if(responseObject.optString("status").equals("ok")) {
                                // Response is ok
                                setChanged();
                                notifyObservers("OnLoquisPictureUploadOk");

                                // Invoke delegate method
                                if (completionHandler != null) {
                                    String entityId = responseObject.optString("result");
                                    completionHandler.onSuccess(entityId);
                                }
                            } else {
                                // Error
                                if (completionHandler != null)
                                    completionHandler.onError(-1, responseObject.optString("error_code"));

                                setChanged();
                                notifyObservers("OnLoquisPictureUploadError");
                            }

                        } catch (JSONException e) {
                            // Error
                            if (completionHandler != null)
                                completionHandler.onError(-1, e.getLocalizedMessage());

                            setChanged();
                            notifyObservers("OnLoquisPictureUploadError");

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setChanged();
                        notifyObservers("OnLoquisPictureUploadError");

                        String errorMessage = error.toString();
                        try {
                            // As in uploadAudio, a missing networkResponse or a body that is not
                            // JSON keeps error.toString() as the message, and the handler gets
                            // code -1002.
                            String responseBody = new String( error.networkResponse.data, StandardCharsets.UTF_8);
                            JSONObject errors = new JSONObject( responseBody );
                            errorMessage = errors.optString("error_code");
                        } catch (Exception errz) {}

                        // Error
                        if (completionHandler != null)
                            completionHandler.onError(-1002, errorMessage);

                    }
                }) {
            /*
             * Text parameters sent with the upload
             * */
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            /*
             * File parts sent with the upload
             * */
            @Override
            protected Map<String, DataPart> getByteData() {
                return datapart;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();

                // Add headers
                addHeaders(headers);
                // Add tokens
                addTokens(headers);

                return headers;
            }
        };

        //adding the request to volley
        int socketTimeout = (int) TimeUnit.SECONDS.toMillis(60);
        // The same timing as uploadAudio: a 60000 ms first attempt and one 120000 ms retry.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        volleyMultipartRequest.setRetryPolicy(policy);
        queue.add(volleyMultipartRequest);
    }

    /**
     * Stop a loquis
     */
    public void stop(Context context, final String loquisId, JSONObject receipt, ServiceCompletionHandler completionHandler) {
        // For example, id "42" gives baseUrl + "/loquis/42/stop". The receipt object is sent as
        // the PUT body.
        String url = baseUrl + "/loquis/" + loquisId + "/stop";
        RequestQueue queue = getQueue(context);

        // Create a new request
        JsonObjectRequest account = new JsonObjectRequest(Request.Method.PUT, url, receipt,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // On success the handler gets the whole reply as text. The error branch
                        // below passes the whole reply too, not just error_code as query does.
                        if(response.optString("status").equals("ok")) {
                            // Read result object
                            JSONObject result = response.optJSONObject("result");

                            // Loquis stopped
                            setChanged();
                            notifyObservers("OnLoquisStop");

                            // Invoke delegate method
                            if (completionHandler != null)
                                completionHandler.onSuccess(response.toString());
                        } else {
                            // Error
                            if (completionHandler != null)
                                completionHandler.onError(-1, response.toString());

                            setChanged();
                            notifyObservers("OnLoquisStopError");
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = error.toString();
                try {
                    // A missing networkResponse or a body that is not JSON leaves the message as
                    // error.toString(); the handler then gets code -1, not -1002 as in the
                    // uploads.
                    String responseBody = new String( error.networkResponse.data, StandardCharsets.UTF_8);
                    JSONObject errors = new JSONObject( responseBody );
                    errorMessage = errors.optString("error_code");
                } catch (Exception errz) {}

                // Error
                if (completionHandler != null)
                    completionHandler.onError(-1, errorMessage);

                setChanged();
                notifyObservers("OnLoquisStopError");
            }


        }) {

            /**
             *  Add headers required for the API endpoint
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Add headers
                addHeaders(params);
                // Add tokens
                addTokens(params);
                return params;
            }
        };

        // No retry policy is set here, so Volley's default applies, unlike the longer policies
        // used by query and the uploads.
        queue.add(account);

    }

    /**
     * Update a loquis, or create it when it has no id
     */
    public void update(Context context, JSONObject loquis, ServiceCompletionHandler completionHandler) {
        // loquisId stays null unless the body has an "id"; that null is what later chooses POST
        // over PUT.
        String loquisId = null;
        String url = baseUrlStudio + "/loquis/";
        boolean created = false;
        int method = Request.Method.POST;

        try {
            // getString turns a numeric id into its text. With id 42 the URL is baseUrlStudio +
            // "/loquis/42"; without an id it stays baseUrlStudio + "/loquis/" with the trailing
            // slash.
            loquisId = loquis.getString("id");
            url += loquisId;
        } catch (Exception e) {
            // No id: a new loquis is created
            created = true;
        }

        // Create request queue
        RequestQueue queue = getQueue(context);

        // With an id the request is a PUT to that loquis, and without one a POST. In both cases
        // the whole loquis object, including any id, is the body.
        if(loquisId!=null) {
            // Put for update
            method = Request.Method.PUT;
        }

        // Create a new request
        JsonObjectRequest account = new JsonObjectRequest(method, url, loquis,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Both outcomes pass the full reply text to the handler, so callers must
                        // read "result" or the error fields from it themselves.
                        if(response.optString("status").equals("ok")) {
                            // Read result object
                            JSONObject result = response.optJSONObject("result");

                            // Loquis saved
                            setChanged();
                            notifyObservers("OnLoquisUpdated");

                            // Invoke delegate method
                            if (completionHandler != null)
                                completionHandler.onSuccess(response.toString());
                        } else {
                            // Error
                            if (completionHandler != null)
                                completionHandler.onError(-1, response.toString());

                            setChanged();
                            notifyObservers("OnLoquisUpdateError");
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = error.toString();
                try {
                    // The same error-text rule as stop: error_code from a JSON body, otherwise
                    // error.toString().
                    String responseBody = new String( error.networkResponse.data, StandardCharsets.UTF_8);
                    JSONObject errors = new JSONObject( responseBody );
                    errorMessage = errors.optString("error_code");
                } catch (Exception errz) {}

                // Error
                if (completionHandler != null)
                    completionHandler.onError(-1, errorMessage);

                setChanged();
                notifyObservers("OnLoquisUpdateError");
            }


        }) {

            /**
             *  Add headers required for the API endpoint
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Add headers
                addHeaders(params);
                // Add tokens
                addTokens(params);
                return params;
            }
        };

        queue.add(account);

    }

    /**
     * Publish a loquis
     */
    public void publish(Context context, final String loquisId, ServiceCompletionHandler completionHandler) {
        // A bodiless PUT to the studio host. For example, id "7" gives baseUrlStudio +
        // "/loquis/7/publish".
        String url = baseUrlStudio + "/loquis/" + loquisId + "/publish";

        RequestQueue queue = getQueue(context);

        // Create a new request
        JsonObjectRequest account = new JsonObjectRequest(Request.Method.PUT, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Like update, both branches hand the handler the full reply text.
                        if(response.optString("status").equals("ok")) {

                            // Loquis published
                            setChanged();
                            notifyObservers("OnLoquisPublishOk");

                            // Invoke delegate method
                            if (completionHandler != null)
                                completionHandler.onSuccess(response.toString());
                        } else {
                            // Error
                            if (completionHandler != null)
                                completionHandler.onError(-1, response.toString());

                            setChanged();
                            notifyObservers("OnLoquisPublishError");
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = error.toString();
                try {
                    String responseBody = new String( error.networkResponse.data, StandardCharsets.UTF_8);
                    JSONObject errors = new JSONObject( responseBody );
                    errorMessage = errors.optString("error_code");
                } catch (Exception errz) {}

                // Error
                if (completionHandler != null)
                    completionHandler.onError(-1, errorMessage);

                setChanged();
                notifyObservers("OnLoquisPublishError");
            }


        }) {

            /**
             *  Add headers required for the API endpoint
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Add headers
                addHeaders(params);
                // Add tokens
                addTokens(params);
                return params;
            }
        };

        queue.add(account);

    }

    /**
     * List loquis likers
     * @param loquisId
     */
    public void listLikers(Context context, int loquisId, JSONObject latlon, int fromIndex, ServiceCompletionHandler completionHandler) {

        // fromIndex is sent as the page number, not as an item offset, and each page asks for 200
        // likers. For example, loquis 5 and fromIndex 1 give baseUrl +
        // "/loquis/5/likers?page=1&page_size=200".
        String url = baseUrl + "/loquis/" + loquisId + "/likers?page=" + fromIndex + "&page_size=200";
        // Lat and lon are added independently here, unlike query, so one may appear without the
        // other. Catching any Exception also lets a null latlon through, leaving both out.
        try {
            url += "&lat=" + latlon.getString("lat");
        } catch (Exception e) {
            // None
        }
        try {
            url += "&lon=" + latlon.getString("lon");
        } catch (Exception e) {
            // None
        }

        // Request a string response from the provided URL.
        RequestQueue queue = getQueue(context);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            LLog.log(response.toString());
                            // On success the handler gets the "result" array as JSON text. Nothing
                            // is stored on the instance, unlike query's loquisList.
                            if(response.optString("status").equals("ok")) {
                                // Read result object
                                JSONArray likerList = response.getJSONArray("result");

                                setChanged();
                                notifyObservers("OnLikerListOk");

                                // Invoke delegate method
                                if (completionHandler != null)
                                    completionHandler.onSuccess(likerList.toString());
                            } else {
                                // Error
                                if (completionHandler != null)
                                    completionHandler.onError(-1, response.optString("error_code"));

                                setChanged();
                                notifyObservers("OnnLikerListError");
                            }
                        } catch (JSONException e) {
                            // JSON Exception
                            setChanged();
                            notifyObservers("OnnLikerListError");
                        }


                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        checkError(error);

                        // Invoke delegate method
                        if (completionHandler != null)
                            completionHandler.onError(-1, error.toString());

                        setChanged();
                        notifyObservers("OnnLikerListError");
                    }
                }) {
            /**
             *  Add headers required for the API endpoint
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Add headers
                addHeaders(params);
                // Add tokens
                addTokens(params);
                return params;
            }
        };

        // A 30 s first timeout with 3 retries and a 1.5 backoff gives attempts of 30000, 75000,
        // 187500 and 468750 ms.
        int socketTimeout = (int) TimeUnit.SECONDS.toMillis(30);
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 3, 1.5f);
        jsonObjectRequest.setRetryPolicy(policy);
        queue.add(jsonObjectRequest);

    }

    /**
     * Like a loquis
     */
    public void like(Context context, final String loquisId, JSONObject jBody, ServiceCompletionHandler completionHandler) {
        // jBody is sent as the PUT body and is also captured for the reply handler.
        String url = baseUrl + "/loquis/" + loquisId + "/like";

        RequestQueue queue = getQueue(context);

        // Create a new request
        JsonObjectRequest account = new JsonObjectRequest(Request.Method.PUT, url, jBody,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // On success the handler is called with null, so callers cannot expect
                        // reply data from a like.
                        if(response.optString("status").equals("ok")) {
                            // Read result object
                            boolean follow = jBody.optBoolean("follow");

                            // Like state changed
                            setChanged();
                            // Success and failure fire OnChannelFollowChanged and
                            // OnChannelFollowError, so observers must listen for those names to
                            // track likes.
                            notifyObservers("OnChannelFollowChanged");

                            // Invoke delegate method
                            if (completionHandler != null)
                                completionHandler.onSuccess(null);

                        } else {
                            // Error
                            if (completionHandler != null)
                                completionHandler.onError(-1, response.optString("error_code"));

                            setChanged();
                            notifyObservers("OnChannelFollowError");
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                checkError(error);

                if (completionHandler != null)
                    completionHandler.onError(-1, error.toString());

                setChanged();
                notifyObservers("OnChannelFollowError");
            }


        }) {

            /**
             *  Add headers required for the API endpoint
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Add headers
                addHeaders(params);
                // Add tokens
                addTokens(params);
                return params;
            }
        };

        queue.add(account);

    }


    /**
     * Request loquis play
     * @param trackId
     * @param params
     * @param completionHandler
     */
    public void play(Context context, final String trackId, JSONObject params, ServiceCompletionHandler completionHandler){

        String url = baseUrl + "/loquis/" + trackId + "/play";
        // The query string starts with "?" and each optional value is appended with a leading "&".
        // Values are not encoded, and since only JSONException is caught, params must not be null.
        url += "?";
        try {
            url += "&origin=" + params.getString("origin");
        } catch (JSONException e) {}
        try {
            // As in query, both coordinates are read before either is appended, so a missing "lon"
            // drops "lat" too.
            String lat = params.getString("lat");
            String lon = params.getString("lon");
            url += "&lat=" + lat;
            url += "&lon=" + lon;
        } catch (JSONException e) {
            // None
        }

        RequestQueue queue = getQueue(context);

        // Create a new request
        JsonObjectRequest account = new JsonObjectRequest(Request.Method.PUT, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // On success the handler receives the full reply text, while a non-ok
                        // status passes only error_code, or "" if it is absent.
                        if (response.optString("status").equals("ok")) {
                            // Play registered
                            setChanged();
                            notifyObservers("OnTrackPlay");

                            // Invoke delegate method
                            if (completionHandler != null)
                                completionHandler.onSuccess(response.toString());
                        } else {
                            // Error
                            if (completionHandler != null)
                                completionHandler.onError(-1, response.optString("error_code"));

                            setChanged();
                            notifyObservers("OnTrackPlayError");
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                checkError(error);

                // Notify play error
                setChanged();
                // Observers hear of the failure before the handler does here, the reverse of the
                // order in query's error listener.
                notifyObservers("OnTrackPlayError");

                if (completionHandler != null) {
                    // getLocalizedMessage can be null when the VolleyError carries no message, so
                    // the handler may receive null.
                    completionHandler.onError(-1, error.getLocalizedMessage());
                }
            }


        }) {

            /**
             *  Add headers required for the API endpoint
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Add headers
                addHeaders(params);
                // Add tokens
                addTokens(params);
                return params;
            }
        };

        queue.add(account);

    }

    /**
     * Get loquis
     * @param trackId
     * @param local
     * @param completionHandler
     */
    public void get(Context context, final String trackId, boolean local, ServiceCompletionHandler completionHandler){

        String url = baseUrl + "/loquis/";
        // With local set, the id gets a "locale:" prefix. For example, id "abc" gives baseUrl +
        // "/loquis/locale:abc", and otherwise baseUrl + "/loquis/abc".
        if(local)
            url += "locale:";
        url += trackId;

        RequestQueue queue = getQueue(context);

        // Create a new request
        JsonObjectRequest account = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optString("status").equals("ok")) {
                            // Loquis received
                            setChanged();
                            // A successful fetch fires OnTrackPlay, the same event name that play
                            // fires on success.
                            notifyObservers("OnTrackPlay");

                            // Invoke delegate method
                            if (completionHandler != null)
                                completionHandler.onSuccess(response.toString());
                        } else {
                            // Error
                            if (completionHandler != null)
                                completionHandler.onError(-1, response.optString("error_code"));

                            setChanged();
                            notifyObservers("OnGetLoquisError");
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                checkError(error);

                // Notify get error
                setChanged();
                notifyObservers("OnGetLoquisError");

                if (completionHandler != null) {
                    // The handler always receives null as the message on a transport failure, so
                    // callers get no error text from get.
                    completionHandler.onError(-1, null);
                }
            }


        }) {

            /**
             *  Add headers required for the API endpoint
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Add headers
                addHeaders(params);
                // Add tokens
                addTokens(params);
                return params;
            }
        };

        queue.add(account);

    }

    /**
     * Delete available loquis
     */
    public void delete(Context context, final String trackId, ServiceCompletionHandler completionHandler) {

        // For example, id "12" gives baseUrlStudio + "/loquis/12", sent as a DELETE with no body.
        String url = baseUrlStudio + "/loquis/";
        url += trackId;

        // Create a new request
        RequestQueue queue = getQueue(context);

        // Create a new request for delete
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.DELETE, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The reply must still be a JSON object with status "ok". An empty or
                        // non-JSON body goes to the error listener as a parse error, even if the
                        // server accepted the delete.
                        if( response.optString("status").equals("ok"))
                        {
                            setChanged();
                            notifyObservers("OnLoquisDeleteOk");

                            // Invoke delegate method
                            if (completionHandler != null)
                                completionHandler.onSuccess(response.toString());

                        } else {
                            // Error
                            if (completionHandler != null)
                                completionHandler.onError(-1, response.optString("error_code"));

                            setChanged();
                            notifyObservers("OnLoquisDeleteError");
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                checkError(error);

                // Unlike stop, update and publish, the handler gets error.toString() directly,
                // without looking for an error_code in the response body.
                if (completionHandler != null)
                    completionHandler.onError(-1, error.toString());

                setChanged();
                notifyObservers("OnLoquisDeleteError");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                // Add headers
                addHeaders(params);
                // Add tokens
                addTokens(params);

                return params;
            }

        };

        // Volley's default retry policy applies, as no policy is set on this request.
        queue.add(jsonRequest);

    }

}
