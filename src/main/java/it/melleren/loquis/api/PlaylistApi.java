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

import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.Playlist;
import it.melleren.loquis.model.Poi;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.volley.DataPart;
import it.melleren.loquis.volley.VolleyMultipartRequest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Playlist endpoints, on the same pattern as ChannelApi: a Volley request per call with BaseApi's
 * headers, the {"status","result","error_code"} envelope, and the outcome given to the optional
 * handler. It also holds the playlist the screens are showing.
 */
public class PlaylistApi extends BaseApi {

    private static PlaylistApi instance;

    /** The playlist being shown or edited; null when there is none. */
    public Playlist playlist;
    /** The result of the latest query, set before the handler runs. */
    public JSONArray queryList = new JSONArray();


    public static PlaylistApi getInstance() {
        if (instance == null)
            instance = new PlaylistApi();
        return instance;
    }

    public void setCurrentPlaylist(JSONObject item) {
        playlist = new Playlist(item);
    }

    public void resetPlaylist() {
        playlist = null;
    }

    /**
     * One playlist by id (a home banner keeps only the id); the handler gets the playlist.
     */
    public void get(Context context, String playlist_id, final ServiceCompletionHandler handler) {
        send(context, Request.Method.GET, baseUrl + "/playlists/" + playlist_id, null, handler, new Result() {
            @Override
            public void onOk(JSONObject response) throws Exception {
                handler.onSuccess(response.getJSONObject("result").toString());
            }
        });
    }

    /**
     * Searches playlists: GET /playlists with query, lat, lon, filter and order taken from args
     * when present.
     */
    public void query(Context context, final JSONObject args, final ServiceCompletionHandler handler) {
        int page_size = args.optInt("page_size", 20);
        int page = args.optInt("page", 1);
        String url = baseUrl + "/playlists?page=" + page + "&page_size=" + page_size;
        for (String key : new String[]{"query", "lat", "lon", "filter", "order"}) {
            if (args.has(key))
                url = url + "&" + key + "=" + encode(args.optString(key));
        }
        send(context, Request.Method.GET, url, null, handler, new Result() {
            @Override
            public void onOk(JSONObject response) throws Exception {
                queryList = response.getJSONArray("result");
                if (handler != null)
                    handler.onSuccess(queryList.toString());
            }
        });
    }

    /**
     * One page of the user's playlists of a kind: "mine", "followed" or "suggested". Without a
     * handler, "mine" is reloaded through ListDataManager, so the list the playlist popup shows
     * gets the new data.
     */
    public void list(Context context, String type, int page, final ServiceCompletionHandler handler) {
        if (handler == null && "mine".equals(type)) {
            ListDataManager.getInstance().getMyPlaylists(context);
            return;
        }
        String url = baseUrl + "/playlists?filter=" + type + "&page=" + page + "&page_size=20";
        send(context, Request.Method.GET, url, null, handler, new Result() {
            @Override
            public void onOk(JSONObject response) throws Exception {
                JSONArray arr = response.getJSONArray("result");
                if (handler != null)
                    handler.onSuccess(arr.toString());
            }
        });
    }

    /**
     * page_size is fixed at 200, as for channel followers; args may add lat and lon.
     */
    public void listFollowers(Context context, Integer playlist_id, final JSONObject args, int page, final ServiceCompletionHandler handler) {
        String url = baseUrl + "/playlists/" + playlist_id + "/followers?page=" + page + "&page_size=200";
        if (args != null) {
            if (args.has("lat"))
                url = url + "&lat=" + args.optString("lat");
            if (args.has("lon"))
                url = url + "&lon=" + args.optString("lon");
        }
        send(context, Request.Method.GET, url, null, handler, new Result() {
            @Override
            public void onOk(JSONObject response) throws Exception {
                JSONArray arr = response.getJSONArray("result");
                if (handler != null)
                    handler.onSuccess(arr.toString());
            }
        });
    }

    /**
     * Loads the playlist's loquis from GET /loquis?playlist_id= into the current playlist's
     * poiList, then calls the handler. MellerenManager's observers hear "onDataStartRequest"
     * before and "onDataAvailable" after, which drive the playlist screen's progress view.
     */
    public void listLoquis(Context context, final String playlist_id, final ServiceCompletionHandler handler) {
        final MellerenManager geoManager = MellerenManager.getInstance();
        final GPSManager gpsManager = GPSManager.getInstance();
        String url = baseUrl + "/loquis?page=1&page_size=100&playlist_id=" + playlist_id
                + "&lat=" + gpsManager.getLat() + "&lon=" + gpsManager.getLng();
        geoManager.proxyNotify("onDataStartRequest");
        send(context, Request.Method.GET, url, null, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(int code, String message) {
                geoManager.proxyNotify("onDataAvailable");
                if (handler != null)
                    handler.onError(code, message);
            }
        }, new Result() {
            @Override
            public void onOk(JSONObject response) throws Exception {
                JSONArray arr = response.getJSONArray("result");
                Playlist current = playlist;
                if (current != null && String.valueOf(current.playlistId).equals(playlist_id)) {
                    current.poiList.clear();
                    for (int i = 0; i < arr.length(); i++) {
                        Poi poi = new Poi(arr.getJSONObject(i));
                        poi.updateDistance(gpsManager.getLat(), gpsManager.getLng());
                        current.poiList.add(poi);
                    }
                }
                geoManager.proxyNotify("onDataAvailable");
                if (handler != null)
                    handler.onSuccess(arr.toString());
            }
        });
    }

    /**
     * args is sent as the PUT body and sets the state ({"follow": bool}); it does not toggle.
     */
    public void follow(Context context, String playlist_id, final JSONObject args, final ServiceCompletionHandler handler) {
        String url = baseUrl + "/playlists/" + playlist_id + "/follow";
        send(context, Request.Method.PUT, url, args, handler, okWithResponse(handler));
    }

    /**
     * Adds a loquis; args is {"loquis_id": int}.
     */
    public void add(Context context, String playlist_id, final JSONObject args, final ServiceCompletionHandler handler) {
        String url = baseUrl + "/playlists/" + playlist_id + "/loquis";
        send(context, Request.Method.POST, url, args, handler, okWithResponse(handler));
    }

    public void remove(Context context, String playlist_id, String loquis_id, final ServiceCompletionHandler handler) {
        String url = baseUrl + "/playlists/" + playlist_id + "/loquis/" + loquis_id;
        send(context, Request.Method.DELETE, url, null, handler, okWithResponse(handler));
    }

    /**
     * When args has an "id", the playlist is updated with PUT /playlists/<id>; otherwise it is
     * created with POST /playlists.
     */
    public void update(Context context, final JSONObject args, final ServiceCompletionHandler handler) {
        String url = baseUrl + "/playlists";
        int method = Request.Method.POST;
        if (args.has("id")) {
            url = url + "/" + args.optString("id");
            method = Request.Method.PUT;
        }
        send(context, method, url, args, handler, okWithResponse(handler));
    }

    public void delete(Context context, String playlist_id, final ServiceCompletionHandler handler) {
        String url = baseUrl + "/playlists/" + playlist_id;
        send(context, Request.Method.DELETE, url, null, handler, okWithResponse(handler));
    }

    /**
     * Multipart POST of the playlist picture; the handler receives the "result" string, the new
     * picture_hd URL.
     */
    public void upload(Context context, final Map<String, String> params, final Map<String, DataPart> params1, final ServiceCompletionHandler handler) {
        String url = baseUrl + "/playlist-pictures";
        RequestQueue requestQueue = getQueue(context);
        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, url,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {
                            JSONObject obj = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
                            if (obj.optString("status").equals("ok")) {
                                if (handler != null)
                                    handler.onSuccess(obj.optString("result"));
                            } else if (handler != null) {
                                handler.onError(-1, obj.optString("error_code"));
                            }
                        } catch (Exception e) {
                            if (handler != null)
                                handler.onError(-1, e.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        checkError(error);
                        // Upload failures use code -1002, as in ChannelApi.
                        if (handler != null)
                            handler.onError(-1002, errorMessage(error));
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
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(60), 1, 1.0f));
        requestQueue.add(multipartRequest);
    }

    /**
     * What a call does with an "ok" envelope.
     */
    private interface Result {
        void onOk(JSONObject response) throws Exception;
    }


    private Result okWithResponse(final ServiceCompletionHandler handler) {
        return new Result() {
            @Override
            public void onOk(JSONObject response) {
                if (handler != null)
                    handler.onSuccess(response.toString());
            }
        };
    }

    /**
     * Sends one JSON request with the app headers. A status other than "ok", a reply that the
     * call can't read, or a transport failure reaches the handler's onError with the server's
     * error_code when there is one.
     */
    private void send(Context context, int method, String url, JSONObject body, final ServiceCompletionHandler handler, final Result result) {
        RequestQueue queue = getQueue(context);
        JsonObjectRequest request = new JsonObjectRequest(method, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LLog.log(response.toString());
                        if (response.optString("status").equals("ok")) {
                            try {
                                result.onOk(response);
                            } catch (Exception e) {
                                if (handler != null)
                                    handler.onError(-1, e.toString());
                            }
                        } else if (handler != null) {
                            handler.onError(-1, response.optString("error_code"));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        checkError(error);
                        if (handler != null)
                            handler.onError(-1, errorMessage(error));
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
        if (method == Request.Method.GET)
            request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30), 3, 1.5f));
        queue.add(request);
    }

    /**
     * The error_code of a JSON error body, else the transport error's text.
     */
    private static String errorMessage(VolleyError error) {
        try {
            String json_error = new String(error.networkResponse.data, StandardCharsets.UTF_8);
            return new JSONObject(json_error).getString("error_code");
        } catch (Exception ignored) {
            return error.toString();
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }
}
