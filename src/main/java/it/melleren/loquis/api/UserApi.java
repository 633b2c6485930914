/*
 * Wraps the app's user, language, author and push-archive endpoints as asynchronous Volley JSON
 * requests built on a shared base URL. Each public method builds a JsonObjectRequest, fills its
 * headers through addHeaders and addTokens, and queues it; the reply comes back later through two
 * anonymous listeners. Most listeners treat a reply whose "status" is "ok" as success and pass its
 * "result" as a string to the optional ServiceCompletionHandler. They also broadcast a named event
 * string through setChanged and notifyObservers, so other code can react without holding a
 * handler. A process-wide instance is kept in a static field, and one boolean on that instance
 * gates pushArchive.
 */
package it.melleren.loquis.api;

import android.content.Context;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Keeps no per-call state except pushArchived. Each call's data lives in the request and listener
 * objects that the call creates.
 */
public class UserApi extends BaseApi {
    /**
     * Shared instance returned by getInstance. initialize replaces it wholesale.
     */
    private static UserApi instance = null;

    /**
     * While true, pushArchive returns before it builds any request.
     */
    private boolean pushArchived = false;


    /**
     * Always builds a fresh instance and stores it, even when one exists. Later getInstance
     * callers lose the old instance's state, such as pushArchived, while code still holding the
     * old reference keeps using it.
     */
    public static UserApi initialize() {
        instance = new UserApi();
        return instance;
    }

    /**
     * Creates the instance on first use and returns that same one afterwards, unless initialize
     * has swapped in a new one meanwhile.
     */
    public static UserApi getInstance() {
        if (instance == null)
            instance = new UserApi();

        return instance;
    }

    /**
     * Fetches one user by id and returns at once; the outcome arrives later through the listeners.
     * userId is appended to the path as is, without URL encoding, so it must already be path-safe;
     * for userId "42" the URL is baseUrl + "/users/42".
     */
    public void get (Context context, String userId, final ServiceCompletionHandler completionHandler) {
        String url = baseUrl + "/users/" + userId;

        // All calls share one request queue built from the application context.
        RequestQueue queue = getQueue(context);
        // A null body with GET sends no JSON payload. Volley parses the reply as a JSONObject, and
        // a body that is not a JSON object reaches the error listener as a parse error instead.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The full reply is logged before any field is checked.
                            LLog.log(response.toString());

                            // optString yields an empty string when "status" is missing, so a
                            // reply without it takes the error branch instead of throwing.
                            if (response.optString("status").equals("ok")) {
                                // getJSONObject throws when "result" is missing or is not an
                                // object. The catch below then sends the error event to observers,
                                // but the completion handler is not called in that case.
                                JSONObject result = response.getJSONObject("result");

                                // On success, observers hear the event before the handler runs. In
                                // the error branch the handler runs first.
                                setChanged();
                                notifyObservers("OnUserOk");

                                if (completionHandler != null)
                                    completionHandler.onSuccess(result.toString());
                            } else {
                                // Server-reported errors always carry code -1. The message is the
                                // reply's "error_code", or an empty string when it is absent.
                                if (completionHandler != null)
                                    completionHandler.onError(-1, response.optString("error_code"));

                                setChanged();
                                notifyObservers("OnUserError");
                            }
                        } catch (JSONException ex) {
                            setChanged();
                            notifyObservers("OnUserError");
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network, timeout, HTTP status and parse failures all land here once the retry
                // policy is used up. checkError sees the raw error first, then the handler gets
                // its toString text with code -1.
                checkError(error);

                if (completionHandler != null)
                    completionHandler.onError(-1, error.toString());

                setChanged();
                notifyObservers("OnUserError");
            }
        }) {
            // Volley calls this when the request is about to go out, so headers and tokens are
            // read at send time, not when get was called. addTokens runs after addHeaders, so if
            // both put the same key, the token value wins.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        };

        // Allows 30 s for the first attempt and up to 3 retries. Volley grows the timeout by the
        // 1.5 multiplier on each retry, so the attempts get 30000, 75000, 187500 and 468750 ms.
        // Methods that skip this line keep Volley's default policy for the request.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy((int)TimeUnit.SECONDS.toMillis(30), 3, 1.5f));
        // Queueing is what starts the request; nothing is sent before this.
        queue.add(jsObjRequest);
    }

    /**
     * Sends pushData as the JSON body of a PUT to the push registration path. No retry policy is
     * set, so Volley's default applies.
     */
    public void push (Context context, JSONObject pushData, final ServiceCompletionHandler completionHandler) {
        String url = baseUrl + "/push/fcm";

        RequestQueue queue = getQueue(context);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PUT, url, pushData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only "status" is read from a successful reply. The handler gets null, so
                        // callers must not expect a payload.
                        if (response.optString("status").equals("ok")) {
                            setChanged();
                            notifyObservers("OnPushOk");

                            if (completionHandler != null)
                                completionHandler.onSuccess(null);
                        } else {
                            if (completionHandler != null)
                                completionHandler.onError(-1, response.optString("error_code"));

                            setChanged();
                            notifyObservers("OnPushError");
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Same failure path as get, but the event name comes from the push family.
                checkError(error);
                if (completionHandler != null)
                    completionHandler.onError(-1, error.toString());

                setChanged();
                notifyObservers("OnPushError");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        };

        queue.add(jsObjRequest);
    }

    /**
     * url is used exactly as given, with no baseUrl prefix. The reply is passed on whole: there is
     * no "status" check, no observer event, and no checkError call on failure. Any well-formed
     * JSON object reply counts as success.
     */
    public void getUrl (Context context, String url, final ServiceCompletionHandler completionHandler) {
        RequestQueue queue = getQueue(context);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LLog.log(response.toString());

                        if (completionHandler != null)
                            completionHandler.onSuccess(response.toString());
                    }
                }, new Response.ErrorListener() {

            // Failures go only to the handler, so it is the only way a caller learns of them.
            @Override
            public void onErrorResponse(VolleyError error) {
                if (completionHandler != null)
                    completionHandler.onError(-1, error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        };

        // getUrl gets the same 30 s, 3-retry timing as get.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy((int)TimeUnit.SECONDS.toMillis(30), 3, 1.5f));
        queue.add(jsObjRequest);
    }


    /**
     * Loads the language list. "result" must be a JSON array, and the handler receives it as its
     * string form.
     */
    public void getLanguages (Context context, final ServiceCompletionHandler completionHandler) {
        String url = baseUrl + "/languages";

        RequestQueue queue = getQueue(context);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            LLog.log(response.toString());

                            if (response.optString("status").equals("ok")) {
                                // getJSONArray throws when "result" is absent or is not an array.
                                // The catch below then sends only the error event; the handler is
                                // not told.
                                JSONArray result = response.getJSONArray("result");

                                setChanged();
                                notifyObservers("OnLanguageListOk");

                                if (completionHandler != null)
                                    completionHandler.onSuccess(result.toString());
                            } else {
                                if (completionHandler != null)
                                    completionHandler.onError(-1, response.optString("error_code"));

                                setChanged();
                                notifyObservers("OnLanguageListError");
                            }
                        } catch (Exception ex) {
                            // This catch takes any Exception, including one thrown from the
                            // handler's own onSuccess. In that case observers get
                            // "OnLanguageListError" after "OnLanguageListOk" has already been
                            // sent.
                            setChanged();
                            notifyObservers("OnLanguageListError");
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // checkError sees the raw VolleyError before the handler and observers are told.
                checkError(error);

                if (completionHandler != null)
                    completionHandler.onError(-1, error.toString());

                setChanged();
                notifyObservers("OnLanguageListError");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        };

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy((int)TimeUnit.SECONDS.toMillis(30), 3, 1.5f));
        queue.add(jsObjRequest);
    }


    /**
     * Writes push settings with a PUT to the same path that pushSettings reads with GET. Both
     * methods report through the "OnPushSettingsOk" and "OnPushSettingsError" events, so observers
     * cannot tell a save from a load.
     */
    public void putPushSettings(Context context, JSONObject settings, final ServiceCompletionHandler completionHandler) {
        String url = baseUrl + "/push/fcm/settings";

        RequestQueue queue = getQueue(context);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PUT, url, settings,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optString("status").equals("ok")) {
                            setChanged();
                            notifyObservers("OnPushSettingsOk");

                            // A successful save passes null to the handler; the saved settings are
                            // not echoed back.
                            if (completionHandler != null)
                                completionHandler.onSuccess(null);
                        } else {
                            if (completionHandler != null)
                                completionHandler.onError(-1, response.optString("error_code"));

                            setChanged();
                            notifyObservers("OnPushSettingsError");
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                checkError(error);
                if (completionHandler != null)
                    completionHandler.onError(-1, error.toString());

                setChanged();
                notifyObservers("OnPushSettingsError");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        };

        queue.add(jsObjRequest);
    }

    /**
     * Reads the current push settings. On success the handler receives the "result" object
     * serialised as a string.
     */
    public void pushSettings (Context context, final ServiceCompletionHandler completionHandler) {
        String url = baseUrl + "/push/fcm/settings";

        RequestQueue queue = getQueue(context);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optString("status").equals("ok")) {
                            setChanged();
                            notifyObservers("OnPushSettingsOk");

                            if (completionHandler != null)
                                completionHandler.onSuccess(response.optJSONObject("result").toString());
                        } else {
                            if (completionHandler != null)
                                completionHandler.onError(-1, response.optString("error_code"));

                            setChanged();
                            notifyObservers("OnPushSettingsError");
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                checkError(error);
                if (completionHandler != null)
                    completionHandler.onError(-1, error.toString());

                setChanged();
                notifyObservers("OnPushSettingsError");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        };

        queue.add(jsObjRequest);
    }

    /**
     * Fetches archived push messages in a single page of at most 100, set by the page_size query
     * parameter. No further page is requested.
     */
    public void pushArchive (Context context, final ServiceCompletionHandler completionHandler) {
        // When the flag is set, the method returns with no callback at all: neither the handler
        // nor observers are called, so a caller waiting on the handler gets no answer.
        if (pushArchived)
            return;

        String url = baseUrl + "/push/archive?page_size=100";

        RequestQueue queue = getQueue(context);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optString("status").equals("ok")) {
                            setChanged();
                            notifyObservers("OnPushArchiveOk");

                            // The "OnPushArchiveOk" event has already gone out before the handler
                            // receives the "result" array as a string.
                            if (completionHandler != null)
                                completionHandler.onSuccess(response.optJSONArray("result").toString());
                        } else {
                            if (completionHandler != null)
                                completionHandler.onError(-1, response.optString("error_code"));

                            setChanged();
                            notifyObservers("OnPushArchiveError");
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                checkError(error);
                if (completionHandler != null)
                    completionHandler.onError(-1, error.toString());

                setChanged();
                notifyObservers("OnPushArchiveError");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        };

        queue.add(jsObjRequest);
    }

    /**
     * DELETE with no body. On success the handler receives the reply's "result" array as a string,
     * or "" when the reply has none.
     */
    public void pushDelete (Context context, String msgId, final ServiceCompletionHandler completionHandler) {
        // msgId is appended without encoding, just as userId is in get.
        String url = baseUrl + "/push/archive/"+ msgId;

        RequestQueue queue = getQueue(context);
        // Volley still expects a JSON object in reply to this DELETE, so an empty reply body
        // reaches the error listener as a parse error.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.DELETE, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optString("status").equals("ok")) {
                            setChanged();
                            // Observers get the delete event before the handler sees the result.
                            notifyObservers("OnPushDeleteOk");

                            if (completionHandler != null)
                                completionHandler.onSuccess(response.optString("result"));
                        } else {
                            if (completionHandler != null)
                                completionHandler.onError(-1, response.optString("error_code"));

                            setChanged();
                            notifyObservers("OnPushDeleteError");
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                checkError(error);
                if (completionHandler != null)
                    completionHandler.onError(-1, error.toString());

                setChanged();
                notifyObservers("OnPushDeleteError");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        };

        queue.add(jsObjRequest);
    }

    /**
     * Sends readData as a PUT body to the same per-message path that pushDelete uses. This call
     * sends no observer events on either outcome, so only the handler learns the result.
     */
    public void pushSetRead (Context context, String msgId, JSONObject readData, final ServiceCompletionHandler completionHandler) {
        String url = baseUrl + "/push/archive/"+ msgId;

        RequestQueue queue = getQueue(context);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PUT, url, readData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // On success the handler gets "result" through optString, which is an
                        // empty string when the field is absent.
                        if (response.optString("status").equals("ok")) {
                            if (completionHandler != null)
                                completionHandler.onSuccess(response.optString("result"));
                        } else {
                            if (completionHandler != null)
                                completionHandler.onError(-1, response.optString("error_code"));

                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // checkError still runs here even though no observer event follows.
                checkError(error);
                if (completionHandler != null)
                    completionHandler.onError(-1, error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        };

        queue.add(jsObjRequest);
    }

    /**
     * Sends followData with a PUT to the user's follow path. userId is appended unencoded, as in
     * get.
     */
    public void follow(Context context, String userId, JSONObject followData, final ServiceCompletionHandler completionHandler) {
        String url = baseUrl + "/users/" + userId + "/follow";

        RequestQueue queue = getQueue(context);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PUT, url, followData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optString("status").equals("ok")) {
                            boolean notificationWillReceive = followData.optBoolean("follow");
                            setChanged();
                            // The event carries only its name, not the user id or the new follow
                            // state, so observers must look those up themselves.
                            notifyObservers("OnUserFollowChanged");

                            // Like push, a successful follow change passes null to the handler.
                            if (completionHandler != null)
                                completionHandler.onSuccess(null);
                        } else {
                            if (completionHandler != null)
                                completionHandler.onError(-1, response.optString("error_code"));

                            setChanged();
                            notifyObservers("OnUserFollowError");
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                checkError(error);
                if (completionHandler != null)
                    completionHandler.onError(-1, error.toString());

                setChanged();
                notifyObservers("OnUserFollowError");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        };

        queue.add(jsObjRequest);
    }

    /**
     * following picks the list to load: true gives "followed-users" and false gives
     * "follower-users". For userId "42" and true, the URL is baseUrl + "/users/42/followed-users".
     */
    public void getUsers (Context context, String userId, boolean following, final ServiceCompletionHandler completionHandler) {
        String operation = following ? "followed-users" : "follower-users";
        String url = baseUrl + "/users/" + userId + "/" + operation;

        RequestQueue queue = getQueue(context);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            LLog.log(response.toString());

                            if (response.optString("status").equals("ok")) {
                                // A missing or non-array "result" throws here. It is handled as in
                                // getLanguages: only the error event fires, and the handler is not
                                // called.
                                JSONArray result = response.getJSONArray("result");

                                setChanged();
                                notifyObservers("OnGetUsersListOk");

                                if (completionHandler != null)
                                    completionHandler.onSuccess(result.toString());
                            } else {
                                if (completionHandler != null)
                                    completionHandler.onError(-1, response.optString("error_code"));

                                setChanged();
                                notifyObservers("OnGetUsersListError");
                            }
                        } catch (Exception ex) {
                            // Any exception, including one from the handler's onSuccess, ends here
                            // and sends "OnGetUsersListError".
                            setChanged();
                            notifyObservers("OnGetUsersListError");
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                checkError(error);

                if (completionHandler != null)
                    completionHandler.onError(-1, error.toString());

                setChanged();
                notifyObservers("OnGetUsersListError");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        };

        // Same 30 s, 3-retry timing as get.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy((int)TimeUnit.SECONDS.toMillis(30), 3, 1.5f));
        queue.add(jsObjRequest);
    }

    /**
     * Loads suggested authors, fixed to the home_suggested filter and a single page of up to 100
     * entries.
     */
    public void getAuthors (Context context, final ServiceCompletionHandler completionHandler) {
        String url = baseUrl + "/authors?filter=home_suggested&page_size=100";

        RequestQueue queue = getQueue(context);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            LLog.log(response.toString());

                            if (response.optString("status").equals("ok")) {
                                JSONArray result = response.getJSONArray("result");

                                setChanged();
                                // Uses the same event names as getUsers, so an observer listening
                                // for them cannot tell which of the two calls finished.
                                notifyObservers("OnGetUsersListOk");

                                if (completionHandler != null)
                                    completionHandler.onSuccess(result.toString());
                            } else {
                                if (completionHandler != null)
                                    completionHandler.onError(-1, response.optString("error_code"));

                                setChanged();
                                notifyObservers("OnGetUsersListError");
                            }
                        } catch (Exception ex) {
                            // As in getUsers, any exception here, including one thrown by the
                            // handler, sends only the list error event.
                            setChanged();
                            notifyObservers("OnGetUsersListError");
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The raw error goes to checkError before the handler and observers are told.
                checkError(error);

                if (completionHandler != null)
                    completionHandler.onError(-1, error.toString());

                setChanged();
                notifyObservers("OnGetUsersListError");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                addHeaders(headers);
                addTokens(headers);
                return headers;
            }
        };

        // Same retry timing as get: 30 s for the first attempt, 3 retries, backoff multiplier 1.5.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy((int)TimeUnit.SECONDS.toMillis(30), 3, 1.5f));
        queue.add(jsObjRequest);
    }
}
