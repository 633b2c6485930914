/*
 * Performs the account calls: device registration, token login through a named service, password
 * login, email registration, password reset, and migration of anonymous device data. Device
 * registration and both logins store the returned token in the LoquisSettings singleton.
 * registerUser then calls migrateMe with UserManager's vendor id whenever settings report the data
 * as not yet migrated. Results go to an optional ServiceCompletionHandler and, depending on the
 * method, to observers as event names; several success and server-error paths notify observers
 * only when no handler was given. Error codes come from the "error_code" field of either a
 * non-"ok" reply or the body of an HTTP error response.
 */
package it.melleren.loquis.api;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import it.melleren.loquis.model.LoquisSettings;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.model.UserManager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginApi extends BaseApi {

    // member variables
    private static LoginApi instance = null;
    /**
     * Set to true when a token login reports is_new_user. This class never sets it back to false,
     * so once set it stays true for the life of the instance.
     */
    public boolean isNewUser = false;

    /**
     * Lazily creates the shared instance; this class has no initialize method to replace it.
     */
    public static LoginApi getInstance() {
        if (instance == null) {
            instance = new LoginApi();
        }
        return instance;
    }


    // Registers this device and stores the device token returned by the server.
    public void registerDevice(Context context, final ServiceCompletionHandler handler) {
        String url = baseUrl + "/register-device";

        RequestQueue queue = getQueue(context);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.POST, url, null,
                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optString("status").equals("ok")) {
                            // The device token is the plain string in result. optString gives ""
                            // when result is missing, and that value is what gets stored.
                            String deviceToken = response.optString("result");
                            LoquisSettings.getInstance().setDeviceToken(deviceToken);
                            setChanged();
                            notifyObservers("OnRegisterDeviceOk");
                            if (handler != null) {
                                handler.onSuccess(null);
                            }
                        } else {
                            if (handler != null) {
                                handler.onError(-1, response.optString("error_code"));
                            }
                            setChanged();
                            notifyObservers("OnRegisterDeviceError");
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures go to the handler with code -1 and the Volley error text, and observers
                // are always notified as well.
                if (handler != null) {
                    handler.onError(-1, error.toString());
                }
                setChanged();
                notifyObservers("OnRegisterDeviceError");
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                addHeaders(params);
                addTokens(params);

                return params;
            }
        };
        queue.add(jsObjRequest);

    }
/*
Logs in with a token obtained from the given service (sent as the POST field "token").
The returned user token is stored; an invalid token yields the error code "BAD-TOKEN".
*/

    public void registerUser(final Context context, String token, String service, final ServiceCompletionHandler handler) {
        // service becomes the last path segment on the v2 base URL. For example, a service value
        // of "abc" posts to baseUrlv2 + "/login/abc".
        String url = baseUrlv2 + "/login/" + service;

        RequestQueue queue = getQueue(context);
        JSONObject jsonBody = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a null token sends an empty
            // object.
            jsonBody.put("token", token);
        } catch (Exception err) {
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.POST, url, jsonBody,
                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Fetched once and used both to store the new token and to check the
                        // migration flag after either branch.
                        LoquisSettings settings = LoquisSettings.getInstance();
                        if (response.optString("status").equals("ok")) {
                            JSONObject result = response.optJSONObject("result");
                            String userToken = result.optString("token");
                            // The token is stored before the handler runs, so the handler and any
                            // request it starts can already use it.
                            settings.setUserToken(userToken);
                            // With a handler, only the handler hears of success; OnRegisterUserOk
                            // is posted only when no handler was passed. The server-error branch
                            // below follows the same either-or rule.
                            if (handler != null) {
                                handler.onSuccess(userToken);
                            } else {
                                setChanged();
                                notifyObservers("OnRegisterUserOk");
                            }
                            // Read with optBoolean, so a missing is_new_user counts as false and
                            // leaves the field unchanged.
                            if (result.optBoolean("is_new_user")) {
                                isNewUser = true;
                            }
                        } else {
                            if (handler != null) {
                                handler.onError(-1, response.optString("error_code"));
                            } else {
                                setChanged();
                                notifyObservers("OnRegisterUserError");
                            }
                        }

                        // migrate the anonymous device data if not done yet
                        if (!settings.dataMigrated) {
                            // Runs after both the ok and the error branch whenever settings say
                            // data is not yet migrated. It passes no handler, so migrateMe reports
                            // its outcome through observer events.
                            migrateMe(context, UserManager.getInstance().vendorId(), null);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // s starts as Volley's error text. When the body parses, its error_code is
                // appended with no separator: a body of {"error_code":"BAD-TOKEN"} makes code
                // "BAD-TOKEN" and s the error text followed directly by BAD-TOKEN. A null
                // networkResponse or a non-JSON body is caught and leaves code as "".
                String s = error.toString();
                String code = "";
                try {
                    // read the error code from the response body
                    String json = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    JSONObject osm = new JSONObject(json);
                    code = osm.optString("error_code");
                    s += code;
                }
                catch (Exception err) {

                }

                if (handler != null) {
                    handler.onError(-1, s);
                }

                // Observers are notified here even when a handler exists. A BAD-TOKEN code is
                // posted as the event name itself, so listeners can tell a rejected token apart
                // from other failures.
                setChanged();
                if (code.equals("BAD-TOKEN")) {
                    notifyObservers(code);
                }
                else {
                    notifyObservers("OnRegisterUserError");
                }
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                addHeaders(params);
                addTokens(params);

                return params;
            }
        };
        queue.add(jsObjRequest);
    }

    /**
     * Sends the vendor id vid as "vendor_id" in a PUT. registerUser calls this with a null
     * handler, which routes the outcome to observer events.
     */
    public void migrateMe(Context context, String vid, final ServiceCompletionHandler handler) {
        // migrate the user data to the remote service
        String url = baseUrl + "/me/migrate-anonymous-device-data";

        RequestQueue queue = getQueue(context);

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("vendor_id", vid);
        } catch (Exception err) {
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.PUT, url, jsonBody,
                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optString("status").equals("ok")) {
                            // The migration is recorded in settings before anyone is told of the
                            // success.
                            LoquisSettings.getInstance().setMigrated(true);

                                // Either the handler or the observers hear of the result, never
                                // both; this either-or rule holds for the ok and error branches
                                // but not for network errors below.
                                if (handler != null) {
                                    handler.onSuccess(null);
                                }
                            else {
                                setChanged();
                                notifyObservers("OnDataMigratedOk");
                            }
                        } else {
                            if (handler != null) {
                                handler.onError(-1, response.optString("error_code"));
                            }
                            else {
                                setChanged();
                                notifyObservers("OnDataMigratedError");
                            }
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                checkError(error);
                if (handler != null) {
                    handler.onError(-1, error.toString());
                }
                // Network errors always reach observers, whether or not a handler was given.
                setChanged();
                notifyObservers("OnDataMigratedError");
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                addHeaders(params);
                addTokens(params);

                return params;
            }
        };
        queue.add(jsObjRequest);
    }

    public void loginWithCredential(Context context, String username, String password, final ServiceCompletionHandler handler) {
        // The username is sent in the "email" field of the password login request.
        String url = baseUrlv2 + "/login/password";

        RequestQueue queue = getQueue(context);

        JSONObject jsonBody = null;
        try {
            jsonBody = new JSONObject();
            jsonBody.put("email", username);
            jsonBody.put("password", password);
        } catch (Exception e) {
            return;
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                com.android.volley.Request.Method.POST, url, jsonBody,
                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optString("status").equals("ok")) {
                            JSONObject result = response.optJSONObject("result");
                            try {
                                String userToken = result.getString("token");
                                LoquisSettings.getInstance().setUserToken(userToken);
                                if (handler != null) {
                                    // The handler receives the whole response serialised as a
                                    // string, not just the token.
                                    handler.onSuccess(response.toString());
                                }
                            } catch (Exception ee) {

                            }
                        } else {
                            if (handler != null) {
                                // The String form of checkError gets the response text. It and the
                                // handler call both run only when a handler is present, and no
                                // observer event is posted on this path.
                                checkError(response.toString());
                                handler.onError(-1, response.toString());
                            }
                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // s is replaced by the body's error_code when the body parses. Because optString
                // defaults to "", a JSON body without error_code gives the handler an empty
                // string; an unreadable body leaves s as the Volley error text.
                String s = error.toString();
                try {
                    // read the error code from the response body
                    String json = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    JSONObject osm = new JSONObject(json);
                    s = osm.optString("error_code");
                }
                catch (Exception err) {

                }

                if (handler != null) {
                    handler.onError(-1, s);
                }

                setChanged();
                // The same event name is used by registerWithEmail and resetEmail, and it is
                // posted only for network or HTTP errors, not for non-"ok" replies.
                notifyObservers("OnLoquisUpdateError");
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                addHeaders(params);
                addTokens(params);
                return params;
            }
        };
        queue.add(jsObjRequest);
    }

    public void registerWithEmail(Context context, String email, String password, String verificationCode, String referrer, final ServiceCompletionHandler handler) {
        String url = baseUrl + "/register/password";

        RequestQueue queue = getQueue(context);
        JSONObject jsonBody = null;
        try {
            jsonBody = new JSONObject();
            jsonBody.put("email", email);
            jsonBody.put("password", password);
            // A null referrer removes the key under org.json rules, so the field is simply
            // omitted.
            jsonBody.put("referrer", referrer);
            // The pin field is included only when a verification code is given.
            if (verificationCode != null) {
                jsonBody.put("pin", verificationCode);
            }
        } catch (Exception e) {
            return;
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.POST, url, jsonBody,
                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optString("status").equals("ok")) {
                            try {
                                if (handler != null) {
                                    // No token is read or stored here; the handler gets the full
                                    // response text and must handle it.
                                    handler.onSuccess(response.toString());
                                }
                            } catch (Exception ee) {

                            }
                        } else {
                            if (handler != null) {
                                checkError(response.toString());
                                handler.onError(-1, response.toString());
                            }
                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String s = error.toString();
                try {
                    // read the error code from the response body
                    String json = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    // checkError sees the raw body before JSON parsing, so it runs even when the
                    // body is not valid JSON.
                    checkError(json);
                    JSONObject osm = new JSONObject(json);
                    s = osm.optString("error_code");
                }
                catch (Exception err) {

                }

                if (handler != null) {
                    handler.onError(-1, s);
                }

                setChanged();
                notifyObservers("OnLoquisUpdateError");
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();

                addHeaders(params);
                addTokens(params);
                return params;
            }
        };

        queue.add(jsObjRequest);
    }

    public void resetEmail(Context context, String email, String password, String verificationCode, final ServiceCompletionHandler handler) {
        String url = baseUrl + "/register/password/reset";

        RequestQueue queue = getQueue(context);

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("email", email);
            // The password travels only together with a pin. A null verificationCode sends the
            // email alone, and the password argument is ignored.
            if (verificationCode != null) {
                jsonBody.put("pin", verificationCode);
                jsonBody.put("password", password);
            }
        } catch (Exception e) {
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.POST, url, jsonBody,
                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optString("status").equals("ok")) {
                            response.optJSONObject("result");
                            if (handler != null) {
                                // As with registration, the handler receives the full response
                                // text.
                                handler.onSuccess(response.toString());
                            }
                        } else {
                            if (handler != null) {
                                checkError(response.toString());
                                handler.onError(-1, response.toString());
                            }
                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Error text is taken as in loginWithCredential: the body's error_code when it
                // parses, otherwise the Volley error text.
                String s = error.toString();
                try {
                    // read the error code from the response body
                    String json = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    JSONObject osm = new JSONObject(json);
                    s = osm.optString("error_code");
                }
                catch (Exception err) {

                }

                if (handler != null) {
                    handler.onError(-1, s);
                }

                setChanged();
                // Observers get the shared update-error event regardless of whether a handler was
                // given.
                notifyObservers("OnLoquisUpdateError");
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                addHeaders(params);
                addTokens(params);
                return params;
            }
        };
        queue.add(jsObjRequest);
    }

}
