/*
 * Sends the signed-in user's profile requests (own profile, location, history, picture, interests
 * and places) and two list queries, as asynchronous Volley requests. Each public method builds a
 * URL from baseUrl or baseUrlStudio, wraps it in a JSON or multipart request whose headers come
 * from addHeaders and then addTokens, and adds it to the queue from getQueue. A response whose
 * "status" field is "ok" goes to the optional ServiceCompletionHandler's onSuccess; other
 * responses and transport failures become onError calls. Several methods also announce outcomes to
 * observers with event strings such as "OnMeOk". The two list calls keep their last results in the
 * public channelList and loquisList arrays, on an instance shared through getInstance.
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;

import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.LoquisSettings;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.model.UserManager;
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
 * Every method only enqueues a request and returns at once; results arrive later through the
 * anonymous listeners, so callers must wait for the handler or an observer event before reading
 * any state set here.
 */
public class ProfileApi extends BaseApi {
    /**
     * Result array of the last successful listChannels call. It starts empty and is replaced whole
     * on success, never appended to; failures leave the previous list in place.
     */
    public JSONArray channelList = new JSONArray();
    /**
     * Result array of the last successful listLoquis call. It follows the same rules as
     * channelList: it starts empty, is replaced on success and is kept on failure.
     */
    public JSONArray loquisList = new JSONArray();

    private static ProfileApi _Instance = null;
    /**
     * Always builds a fresh instance and makes it the shared one, so later getInstance calls
     * return it with empty lists, while code still holding the old object keeps that object and
     * its observers.
     */
    public static ProfileApi initialize() {
        _Instance = new ProfileApi();
        return _Instance;
    }

    /**
     * Creates the shared instance lazily on first use; after that it returns the same object until
     * initialize replaces it.
     */
    public static ProfileApi getInstance() {
        if(_Instance == null)
            _Instance = new ProfileApi();
        return _Instance;
    }


    /**
     * Fetches the current user with GET baseUrl + "/me". On success it puts the "result" object in
     * UserManager's user field and also saves its JSON text under the "user" key of
     * LoquisSettings, so the profile survives beyond this response.
     */
    public void me(Context context, ServiceCompletionHandler handler) {
        String rq = baseUrl + "/me";

        // Request a string response from the provided URL.
        RequestQueue queue = getQueue(context);

        JsonObjectRequest stringRequest = new JsonObjectRequest(
            Request.Method.GET,
            rq,
            null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // optString gives "" for a missing field, so any body without status exactly
                    // "ok", including one with no status at all, takes the error branch.
                    if (response.optString("status").equals("ok")) {

                        JSONObject result = response.optJSONObject("result");
                        UserManager.getInstance().user = result;
                        LoquisSettings.getInstance().save("user", result.toString());

                        // On success both sides are told, the handler first with a null payload
                        // and then observers with "OnMeOk". On failure only one is told: the
                        // handler if present, otherwise observers get "OnMeError".
                        if(handler != null) { handler.onSuccess(null);
                        }

                        setChanged();
                        notifyObservers("OnMeOk");
                    }else {
                        if (handler != null) {
                            handler.onError(-1, response.optString("error_code"));
                        } else {
                            setChanged();
                            notifyObservers("OnMeError");
                        }
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    // Starts from error.toString() and replaces it with the body's error_code when
                    // possible. HTTP error statuses carry a networkResponse, so a body
                    // {"error_code":"x"} yields "x". With no response (timeout, no connection)
                    // networkResponse is null, and that exception, like a non-JSON body, is caught
                    // and the fallback text stays. A JSON body without error_code yields "".
                    String errorAsString = error.toString();
                    try {
                        String json = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        JSONObject jsonObject = new JSONObject(json);
                        errorAsString = jsonObject.optString("error_code");
                    } catch (Exception e) {
                    }

                    if (handler != null) {
                        handler.onError(-1, errorAsString);
                    } else {
                        setChanged();
                        notifyObservers("OnMeError");
                    }
                }
            }
        ) {
            // Headers are rebuilt on every call, first the common ones and then the tokens;
            // because both go into one HashMap, a token header with the same name as a common
            // header overwrites it.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        };

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }


    /**
     * Sends the device's last known position with PUT baseUrl + "/me/location" as {"lat": ...,
     * "lon": ...}, using the request's default retry policy.
     */
    public void location(Context context, ServiceCompletionHandler handler) {
        String rq = baseUrl + "/me/location";

        // With a null context the method returns before anything is sent, and neither the handler
        // nor observers hear about it.
        if(context == null){
            return;
        }

        JSONObject postBody = new JSONObject();
        // Reading the position can fail, for example when GPSManager has no last location yet; any
        // such exception also ends the method silently, with no request and no callback.
        try {

            double userLat = GPSManager.getInstance().lastUserLocation.getLatitude();
            double userLon = GPSManager.getInstance().lastUserLocation.getLongitude();

            postBody.put("lat", userLat);
            postBody.put("lon", userLon);

        } catch(Exception e) {
            return;
        }

        // Request a string response from the provided URL.
        RequestQueue queue = getQueue(context);

        JsonObjectRequest stringRequest = new JsonObjectRequest(
            Request.Method.PUT, rq, postBody,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // On success the handler gets the full response text and observers always get
                    // "OnMeLocationOk". Failures go to the handler if present, otherwise to
                    // observers as "OnMeLocationError".
                    if (response.optString("status").equals("ok")) {
                        if(handler != null) {
                            handler.onSuccess(response.toString());
                        }
                        setChanged();
                        notifyObservers("OnMeLocationOk");
                    }else {
                        if (handler != null) {
                            handler.onError(-1, response.optString("error_code"));
                        } else {
                            setChanged();
                            notifyObservers("OnMeLocationError");
                        }
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    String errorAsString = error.toString();
                    try {
                        String json = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        JSONObject jsonObject = new JSONObject(json);
                        errorAsString = jsonObject.optString("error_code");
                    } catch(Exception e) {
                    }

                    if(handler != null){
                        handler.onError(-1, errorAsString);
                    } else {
                        setChanged();
                        notifyObservers("OnMeLocationError");
                    }
                }
            }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        };

        queue.add(stringRequest);
    }
    
    
    /**
     * Asks the server to clear the user's history with a body-less PUT to baseUrl +
     * "/me/clear-history".
     */
    public void clearHistory(Context context, ServiceCompletionHandler handler) {
        String rq = baseUrl + "/me/clear-history";
        RequestQueue queue = getQueue(context);

        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.PUT, rq, null,
        new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Here the handler and observers are alternatives on every path, success included:
                // observers get "OnClearHistoryOk" or "OnClearHistoryError" only when no handler
                // was passed.
                if (response.optString("status").equals("ok")) {
                    if(handler != null) handler.onSuccess(null);
                    else {
                        setChanged();
                        notifyObservers("OnClearHistoryOk");
                    }
                }else {
                    if(handler != null) handler.onError(-1, response.optString("error_code"));
                    else {
                        setChanged();
                        notifyObservers("OnClearHistoryError");
                    }
                }
            }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    String errorAsString = error.toString();
                    try {
                        String json = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        JSONObject jsonObject = new JSONObject(json);
                        errorAsString = jsonObject.optString("error_code");
                    } catch(Exception e) {
                    }

                    if(handler != null){
                        handler.onError(-1, errorAsString);
                    } else {
                        setChanged();
                        notifyObservers("OnClearHistoryError");
                    }
                }
            }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        };

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Lists channels from baseUrlStudio: "/public-channels" when isNearby is true, otherwise
     * "/channels". It always asks for page 1 with 40 items, so results beyond the first 40 are
     * never fetched.
     */
    public void listChannels(Context context, JSONObject filters, boolean isNearby, ServiceCompletionHandler handler) {

        // The query is URL-encoded; the other filter values are appended as they are.
        String rq = baseUrlStudio + (isNearby ? "/public-channels" : "/channels") + "?page=1&page_size=40";

        // Each filter is read in its own try. A missing key, or a null filters object, throws, and
        // the parameter is left out. getString turns numbers into text, so {"query":"city
        // tour","lat":45.07} gives "...?page=1&page_size=40&query=city%20tour&lat=45.07".
        try {
            String q = filters.getString("query");
            rq = rq + "&query=" + Uri.encode(q);
        }catch(Exception e) {
        }

        try {
            String lat = filters.getString("lat");
            rq = rq + "&lat=" + lat;
        }catch(Exception e) {
        }

        try {
            String lon= filters.getString("lon");
            rq = rq + "&lon=" + lon;
        }catch(Exception e) {
        }

        try {
            String f = filters.getString("filter");
            rq = rq + "&filter=" + f;
        }catch(Exception e) {
        }

        RequestQueue queue = getQueue(context);

        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.GET, rq, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            LLog.log(response.toString());
                            // channelList is set before the handler runs, so onSuccess, which gets
                            // null, can read the new list from this object. On this path observers
                            // get no event.
                            if (response.optString("status").equals("ok")) {
                                JSONArray result = response.getJSONArray("result");
                                channelList = result;

                                if (handler != null) handler.onSuccess(null);
                            } else {
                                if (handler != null)
                                    handler.onError(-1, response.optString("error_code"));

                                // A non-"ok" status reaches both sides: the handler gets
                                // error_code, and observers get "OnChannelListError" whether or
                                // not a handler exists.
                                setChanged();
                                notifyObservers("OnChannelListError");
                            }
                        } catch(JSONException e) {
                            setChanged();
                            notifyObservers("OnChannelListError");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // Unlike the profile calls, this path does not read error_code from the
                        // body: the handler gets the raw error.toString(), after checkError has
                        // seen the error. Observers are always notified too.
                        String errorAsString = error.toString();
                        checkError(error);
                        if(handler != null) handler.onError(-1, errorAsString);
                        setChanged();
                        notifyObservers("OnChannelListError");
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        };

        // Each attempt waits longer: Volley grows the timeout by the multiplier after each try, so
        // the four possible attempts allow 30000, 75000, 187500 and 468750 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(30),
                3,
                1.5f));

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }


    /**
     * Lists items from baseUrlStudio + "/loquis", first page only, with the caller's pageSize.
     * Example: 20 gives "...?page=1&page_size=20".
     */
    public void listLoquis(Context context, JSONObject filters, int pageSize, ServiceCompletionHandler handler) {

        String rq = baseUrlStudio + "/loquis?page=1&page_size=" + pageSize;


        // Only JSONException is caught here and below, so filters must not be null; a missing key
        // just leaves its parameter out, and the missing query and filter cases are logged.
        try {
            String q = filters.getString("query");
            rq = rq + "&query=" + Uri.encode(q);
        }catch(JSONException e) {
            LLog.log("LoquisApi not query");
        }

        try {
            String s = filters.getString("status");
            rq = rq + "&status=" + s;
        }catch(JSONException e) {
        }

        try {
            String o = filters.getString("order");
            rq = rq + "&order=" + o;
        }catch(JSONException e) {
        }

        // lat and lon are added together or not at all: if "lon" is missing, getString throws
        // before either is appended, so a lone lat is dropped.
        try {
            String lat = filters.getString("lat");
            String lon = filters.getString("lon");
            rq = rq + "&lat=" + lat;
            rq = rq + "&lon=" + lon;
        }catch(JSONException e) {
        }
        
        // getInt accepts a number or numeric text and keeps the integer part: 5000 or "5000" gives
        // "&radius=5000", and 2.9 gives "&radius=2". A value that can't be converted leaves radius
        // out.
        try {
            int r = filters.getInt("radius");
            rq = rq + "&radius=" + r;
        }catch(JSONException e) {
        }

        try {
            String f = filters.getString("filter");
            rq = rq + "&filter=" + f;
        }catch(JSONException e) {
            LLog.log("LoquisApi not filter");
        }


        // The query is percent-encoded above, for example "city tour" becomes "city%20tour". In the
        // other values only spaces are escaped.
        rq = rq.replace(" ", "%20");


        RequestQueue queue = getQueue(context);

        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.GET, rq, null,
                response -> {
                    try {
                        LLog.log(response.toString());
                        // On success loquisList is replaced, observers get "OnLoquisListOk" first,
                        // and then the handler receives the same array as JSON text.
                        if (response.optString("status").equals("ok")) {
                            JSONArray result = response.getJSONArray("result");
                            loquisList = result;

                            setChanged();
                            notifyObservers("OnLoquisListOk");

                            if (handler != null) handler.onSuccess(loquisList.toString());
                        } else {
                            if (handler != null)
                                handler.onError(-1, response.optString("error_code"));

                            setChanged();
                            notifyObservers("OnLoquisListError");
                        }
                    } catch (JSONException e) {
                        setChanged();
                        notifyObservers("OnLoquisListError");
                    }
                },
                error -> {
                    // checkError sees every transport failure before the handler gets the raw
                    // error text; observers are notified as well.
                    checkError(error);

                    String errorAsString = error.toString();
                    if(handler != null) handler.onError(-1, errorAsString);
                    setChanged();
                    notifyObservers("OnLoquisListError");
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        };

        // With a 10 s start and multiplier 1.5, the four possible attempts allow 10000, 25000,
        // 62500 and 156250 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(10),
                3,
                1.5f));

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }


    /**
     * Uploads a profile picture as a multipart POST to baseUrl + "/me/picture". Text fields come
     * from params and file parts from datas, keyed by form field name.
     */
    public void uploadPicture(Context context, Map<String, String> params, Map<String,DataPart> datas, ServiceCompletionHandler handler) {
        String rq = baseUrl + "/me/picture";

        // Request a string response from the provided URL.
        RequestQueue queue = getQueue(context);

        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(
            Request.Method.POST,
            rq,
            new Response.Listener<NetworkResponse>() {
                @Override
                public void onResponse(NetworkResponse response) {
                    try {
                        // The raw body bytes are decoded with the platform default charset, which
                        // is UTF-8 on Android, and parsed by hand, because the listener receives a
                        // NetworkResponse, not JSON.
                        JSONObject obj = new JSONObject(new String(response.data));

                        // On success observers hear "OnProfilePictureUploadOk" before the handler
                        // gets the body's "result" as a string, or "" if that field is absent.
                        if (obj.optString("status").equals("ok")) {
                            setChanged();
                            notifyObservers("OnProfilePictureUploadOk");

                            if (handler != null) {
                                String result = obj.optString("result");
                                handler.onSuccess(result);
                            }
                        } else {
                            if (handler != null)
                                handler.onError(-1, obj.optString("error_code"));

                            setChanged();
                            notifyObservers("OnProfilePictureUploadError");
                        }
                    } catch (JSONException e) {
                        setChanged();
                        notifyObservers("OnProfilePictureUploadError");
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Observers are notified first, unconditionally, before the error text is
                    // worked out. The handler then gets code -1002, the only code other than -1
                    // used in this class.
                    setChanged();
                    notifyObservers("OnProfilePictureUploadError");

                    String errorAsString = error.toString();
                    try {
                        String json = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        JSONObject jsonObject = new JSONObject(json);
                        errorAsString = jsonObject.optString("error_code");
                    } catch(Exception e) {
                    }
                    if(handler != null) handler.onError(-1002, errorAsString);

                }
            }) {

            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                return datas;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        };

        // One 60 s attempt plus one retry; with multiplier 1 the retry's timeout doubles to 120000
        // ms. A large upload that times out is therefore sent at most twice.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(60),
                1,
                1f));

        queue.add(multipartRequest);
    }

    /**
     * Updates profile fields by PUT to baseUrl + "/me/" (trailing slash included), sending the
     * caller's postBody as it is.
     */
    public void update(Context context, JSONObject postBody, ServiceCompletionHandler handler) {
        String rq = baseUrl + "/me/";
        // Request a string response from the provided URL.
        RequestQueue queue = getQueue(context);


        JsonObjectRequest stringRequest = new JsonObjectRequest(
                Request.Method.PUT,
                rq,
                postBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // On success observers get "OnProfileUpdated" and then the handler gets
                        // the full response text. Nothing is stored in UserManager here, unlike in
                        // me.
                        if (response.optString("status").equals("ok")) {

                            JSONObject result = response.optJSONObject("result");

                            setChanged();
                            notifyObservers("OnProfileUpdated");

                            if(handler != null) handler.onSuccess(response.toString());

                        }else {
                            // A non-"ok" status passes the whole response text to the handler, not
                            // just error_code. Transport failures below pass only error_code when
                            // one can be parsed.
                            if(handler != null) handler.onError(-1, response.toString());

                            setChanged();
                            notifyObservers("OnProfileUpdateError");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        String errorAsString = error.toString();
                        try {
                            String json = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                            JSONObject jsonObject = new JSONObject(json);
                            errorAsString = jsonObject.optString("error_code");
                        } catch(Exception e) {
                        }
                        if(handler != null) handler.onError(-1, errorAsString);

                        setChanged();
                        notifyObservers("OnProfileUpdateError");
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        };

        queue.add(stringRequest);
    }


    /**
     * Fetches categories with GET baseUrl + "/categories". This call and the similar getInterests
     * and getPlaces report only to the handler; observers are never notified.
     */
    public void listCategories(Context context, ServiceCompletionHandler handler) {
        String rq = baseUrl + "/categories";
        // Request a string response from the provided URL.
        RequestQueue queue = getQueue(context);

        JsonObjectRequest stringRequest = new JsonObjectRequest(
            Request.Method.GET,
            rq,
            null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        LLog.log(response.toString());
                        if (response.optString("status").equals("ok")) {
                            // The handler is checked before "result" is read, so with no handler
                            // the response is only logged. On success the handler gets the array
                            // as JSON text.
                            if (handler != null) {
                                JSONArray result = response.optJSONArray("result");
                                handler.onSuccess(result.toString());
                            }
                        } else {
                            if(handler != null) handler.onError(-1, response.optString("error_code"));
                        }
                    } catch (Exception e) {

                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    // The handler gets the raw error text, not the body's error_code.
                    checkError(error);
                    if(handler != null) handler.onError(-1, error.toString());
                }
            }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(30),
                3,
                1.5f));

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Fetches the user's interests with GET baseUrl + "/me/interests". Its result and error flow
     * is the same as listCategories, with the same 30 s, three-retry policy.
     */
    public void getInterests(Context context, ServiceCompletionHandler handler) {
        String rq = baseUrl + "/me/interests";
        // Request a string response from the provided URL.
        RequestQueue queue = getQueue(context);

        JsonObjectRequest stringRequest = new JsonObjectRequest(
                Request.Method.GET,
                rq,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            LLog.log(response.toString());
                            if (response.optString("status").equals("ok")) {

                                if (handler != null) {
                                    JSONArray result = response.optJSONArray("result");
                                    handler.onSuccess(result.toString());
                                }
                            } else {
                                if(handler != null) handler.onError(-1, response.optString("error_code"));
                            }
                        } catch (Exception e) {

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        checkError(error);
                        if(handler != null) handler.onError(-1, error.toString());
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(30),
                3,
                1.5f));

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Adds an interest by POSTing {"category_id": categoryId} to the same path that getInterests
     * reads. No retry policy is set, so Volley's default applies.
     */
    public void addInterest(Context context, String categoryId, ServiceCompletionHandler handler) {
        String rq = baseUrl + "/me/interests";
        // Request a string response from the provided URL.
        RequestQueue queue = getQueue(context);

        JSONObject postBody = new JSONObject();
        try {
            postBody.put("category_id", categoryId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        queue.add(new JsonObjectRequest(Request.Method.POST, rq, postBody,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Both outcomes pass the whole response text: on success to onSuccess, and on
                    // a non-"ok" status to onError, not just its error_code.
                    if (response.optString("status").equals("ok")) {
                        if(handler != null) handler.onSuccess(response.toString());
                    }else {
                        if(handler != null) handler.onError(-1, response.toString());
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    String errorAsString = error.toString();
                    try {
                        String json = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        JSONObject jsonObject = new JSONObject(json);
                        errorAsString = jsonObject.optString("error_code");
                    } catch(Exception e) {
                    }

                    if(handler != null) handler.onError(-1, errorAsString);
                }
            }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        });
    }

    /**
     * Removes one interest with DELETE. interestId is appended to the path without encoding, so
     * "12" gives baseUrl + "/me/interests/12".
     */
    public void deleteInterest(Context context, String interestId, ServiceCompletionHandler handler) {
        String rq = baseUrl + "/me/interests/" + interestId;
        // Request a string response from the provided URL.
        RequestQueue queue = getQueue(context);

        JsonObjectRequest stringRequest = new JsonObjectRequest(
            Request.Method.DELETE,
            rq,
            null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response.optString("status").equals("ok")) {

                        JSONObject result = response.optJSONObject("result");

                        if(handler != null) handler.onSuccess(response.toString());
                    }else {
                        if(handler != null) handler.onError(-1, response.toString());
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    String errorAsString = error.toString();
                    try {
                        String json = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        JSONObject jsonObject = new JSONObject(json);
                        errorAsString = jsonObject.optString("error_code");
                    } catch(Exception e) {
                    }

                    if(handler != null) handler.onError(-1, errorAsString);
                }
            }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        };

        queue.add(stringRequest);
    }

    /**
     * Fetches the user's saved places with GET baseUrl + "/me/places", reporting only to the
     * handler like listCategories.
     */
    public void getPlaces(Context context, ServiceCompletionHandler handler) {
        String rq = baseUrl + "/me/places";
        // Request a string response from the provided URL.
        RequestQueue queue = getQueue(context);

        JsonObjectRequest stringRequest = new JsonObjectRequest(
            Request.Method.GET,
            rq,
            null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        LLog.log(response.toString());
                        if (response.optString("status").equals("ok")) {
                            if (handler != null) {
                                JSONArray result = response.optJSONArray("result");
                                handler.onSuccess(result.toString());
                            }
                        } else {
                            if(handler != null) handler.onError(-1, response.optString("error_code"));
                        }
                    } catch (Exception e) {

                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    checkError(error);
                    if(handler != null) handler.onError(-1, error.toString());
                }
            }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(30),
                3,
                1.5f));

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }


    /**
     * Saves a named place by POST to baseUrl + "/me/places". position must not be null, because
     * its coordinates are read directly. The body uses the keys "latitude" and "longitude", not
     * the "lat"/"lon" keys that location sends.
     */
    public void addPlace(Context context, String name, LatLng position, ServiceCompletionHandler handler) {
        String rq = baseUrl + "/me/places";
        // Request a string response from the provided URL.
        RequestQueue queue = getQueue(context);

        JSONObject postBody = new JSONObject();
        try {

            postBody.put("name", name);
            // JSONObject.put rejects NaN or infinite doubles with a JSONException. That is caught
            // and printed, and the request is still sent with whatever fields were put before it.
            postBody.put("latitude", position.latitude);
            postBody.put("longitude", position.longitude);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        queue.add(new JsonObjectRequest(Request.Method.POST, rq, postBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // As in addInterest, the handler receives the full response text on both
                        // success and non-"ok" status.
                        if (response.optString("status").equals("ok")) {
                            if(handler != null) handler.onSuccess(response.toString());

                        }else {
                            if(handler != null) handler.onError(-1, response.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        String errorAsString = error.toString();
                        try {
                            String json = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                            JSONObject jsonObject = new JSONObject(json);
                            errorAsString = jsonObject.optString("error_code");
                        } catch(Exception e) {
                        }

                        if(handler != null) handler.onError(-1, errorAsString);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        });
    }

    /**
     * Deletes one saved place with DELETE baseUrl + "/me/places/" + placeId. The id is not
     * encoded, and results go only to the handler, as in deleteInterest.
     */
    public void deletePlace(Context context, String placeId, ServiceCompletionHandler handler) {
        String rq = baseUrl + "/me/places/" + placeId;
        // Request a string response from the provided URL.
        RequestQueue queue = getQueue(context);

        JsonObjectRequest stringRequest = new JsonObjectRequest(
            Request.Method.DELETE,
            rq,
            null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response.optString("status").equals("ok")) {

                        JSONObject result = response.optJSONObject("result");

                        if(handler != null) handler.onSuccess(response.toString());
                    }else {
                        if(handler != null) handler.onError(-1, response.toString());
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    String errorAsString = error.toString();
                    try {
                        String json = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        JSONObject jsonObject = new JSONObject(json);
                        errorAsString = jsonObject.optString("error_code");
                    } catch(Exception e) {
                    }

                    if(handler != null) handler.onError(-1, errorAsString);
                }
            }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        };

        queue.add(stringRequest);
    }

}
