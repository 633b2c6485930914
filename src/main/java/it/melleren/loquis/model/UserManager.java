/*
 * Keeps one shared account state for the app: the signed-in user and profile JSON, push
 * registration values, and an in-memory list of notification maps. Login state is read from the
 * stored user token, and user-derived getters return "" or 0 when logged out or when fields are
 * missing. Network calls go through the API singletons with callbacks. Changes to notifications or
 * the profile reach subscribers through Observable, with "onNewNotification" or
 * "onProfileAvailable" as the argument. initialize should run before getInstance so that context
 * is set.
 */
package it.melleren.loquis.model;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import it.melleren.loquis.adapter.LoginListener;
import it.melleren.loquis.api.ProfileApi;
import it.melleren.loquis.api.UserApi;
import it.melleren.loquis.login.LoginFacebookManager;
import it.melleren.loquis.login.LoginGoogleManager;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observers receive a String event name as the notifyObservers argument, so they must tell events
 * apart by that value.
 */
public class UserManager extends Observable {

    /**
     * Replaced by every call to initialize; getInstance only creates one when none exists.
     */
    private static UserManager instance;

    public Context context;

    public JSONObject user;
    public JSONObject profile;

    /**
     * Each entry is a flat string map from a push or from the server archive. The counting, lookup
     * and dedup methods use its "toberead", "google.message_id", "identifier" and "id" keys.
     */
    public final ArrayList<HashMap<String, String>> notifications = new ArrayList<>();

    public String firInstance;

    public String firToken;

    public String lastUploadError;

    public LoginListener loginListener;

    /**
     * Compares as strings against userId(), which is 0 when logged out, so then only "0" matches;
     * a null sId throws.
     */
    public boolean isMe(String sId) {
        return sId.equals(String.valueOf(userId()));
    }

    /**
     * Sends only once the messaging token is known. Both Firebase callbacks in initialize call
     * this, so whichever finishes first before the token exists sends nothing. Server replies and
     * errors are ignored.
     */
    public void registerPush() {
        JSONObject p = new JSONObject();
        if (firToken != null) {
            try {
                p.put("token", firToken);
                UserApi.getInstance().push(context, p, new ServiceCompletionHandler() {
                    @Override
                    public void onSuccess(String result) {
                    }

                    @Override
                    public void onError(int errorCode, String error) {
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when logged out. Runs two independent requests with no order between them: the
     * profile call only tells observers that the profile is ready, and the settings call stores
     * push preferences.
     */
    public void getProfile() {
        if (logged()) {
            ProfileApi.getInstance().me(context, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String result) {
                    UserManager.this.setChanged();
                    UserManager.this.notifyObservers("onProfileAvailable");
                }

                @Override
                public void onError(int errorCode, String error) {
                }
            });
            UserApi.getInstance().pushSettings(context, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String result) {
                    // The reply is expected to be a JSON object of key to integer. A value that is
                    // not an int aborts the whole loop, so no settings are saved at all.
                    LoquisSettings ls = LoquisSettings.getInstance();
                    try {
                        JSONObject j = new JSONObject(result);
                        Iterator<String> i = j.keys();
                        HashMap<String, Integer> values = new HashMap<>();
                        while (i.hasNext()) {
                            String key = i.next();
                            Integer val = j.getInt(key);
                            values.put(key, val);
                        }
                        ls.saveNotifications(values);
                    } catch (Exception e) {

                    }

                }

                @Override
                public void onError(int errorCode, String error) {
                }
            });
        }
    }

    /**
     * Builds a fresh singleton with the given context and starts two async Firebase lookups. Their
     * results land on this instance later, so callers get it back before the ids or token are
     * known.
     */
    public static UserManager initialize(Context context) {
        instance = new UserManager();
        instance.context = context;

        FirebaseInstallations.getInstance().getId().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String fid) {
                instance.firInstance = fid;
                LLog.log("firInstance " + fid);
                instance.registerPush();
            }
        });

        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // On failure firToken stays null, so registerPush keeps sending nothing.
                    if (!task.isSuccessful()) {
                        Log.w("LOQUIS", "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();
                    instance.firToken = token;

                    instance.registerPush();

                }
            });

        return instance;
    }

    /**
     * A lazily created instance has a null context, which vendorId guards against and the API
     * calls receive as is.
     */
    public static UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    /**
     * Returns "" when logged out. The stored name is URL-decoded, so "a%20b" becomes "a b". A
     * literal "null" string, or a decode error that leaves n empty, also gives "".
     */
    public String username() {
        String n = "";
        if (logged()) {
            try {
                n = this.user.optString("username");
                n = URLDecoder.decode(n, "UTF-8");
            } catch (Exception e) {
            }
            if (n.equals("null")) {
                n = "";
            }
        }
        return n;

    }

    /**
     * Returns the platform's per-device ANDROID_ID, or "" when no context was set.
     */
    public String vendorId() {
        String vi = "";
        if (context != null) {
            vi =  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return vi;
    }

    /**
     * Any failure, including a missing key or a null user, gives "".
     */
    public String email() {
        try {
            return this.user.getString("email");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Logged in means only that a non-empty token is stored; user may still be null.
     */
    public boolean logged() {
        String token = LoquisSettings.getInstance().getUserToken();
        return (token != null) && (token.length() > 0);
    }

    /**
     * Tries "id" first. If that is missing or not a number, it falls back to "user_id", where
     * optInt gives 0 if absent. It also gives 0 when logged out.
     */
    public int userId() {
        int userId = 0;
        if (logged()) {
            try {
                userId = user.getInt("id");
            } catch (Exception e) {
                try {
                    userId = user.optInt("user_id");
                } catch (Exception e2) {}
            }
        }
        return userId;
    }

    /**
     * Clearing the token first makes logged() false, so the getters return empty values before
     * user and profile are nulled.
     */
    public void logout() {
        LoquisSettings.getInstance().setUserToken("");
        if (LoginGoogleManager.getInstance() != null) {
            LoginGoogleManager.getInstance().logout();
        }
        if (LoginFacebookManager.getInstance() != null) {
            LoginFacebookManager.getInstance().logout();
        }
        user = null;
        profile = null;
    }

    /**
     * An entry matches if either its "google.message_id" or its "identifier" equals mId. A null
     * mId throws inside the try for each entry, so the result is false.
     */
    public boolean containsNotification(String mId) {
        boolean found = false;
        for (Map<String, String> m : notifications) {
            try {
                String id = m.get("google.message_id");
                if (id != null) {
                    if (mId.equals(id)) {
                        found = true;
                        break;
                    }
                }
                id = m.get("identifier");
                if (id != null) {
                    if (mId.equals(id)) {
                        found = true;
                        break;
                    }
                }
            } catch (Exception e) {

            }
        }
        return found;
    }

    /**
     * Only the server copy is deleted. The local list is left unchanged, because the caller
     * (NotificationsFragment) removes the entry from it; observers are notified anyway.
     */
    public void deleteNotification(HashMap<String, String> push) {
        String pId = push.get("id");
        if (pId != null) {
            UserApi.getInstance().pushDelete(context, pId, null);
        }
        setChanged();
        notifyObservers("onNewNotification");
    }

    /**
     * Marks the notification read on the server and sets the local "toberead" value to "false".
     */
    public void readNotification(HashMap<String, String> push) {
        // A missing id or a failed request does not stop the local change below; the server call's
        // result is not observed.
        try {
            String pId = push.get("id");
            JSONObject data = new JSONObject();
            data.put("read", true);
            UserApi.getInstance().pushSetRead(context, pId, data, null);
        } catch (Exception e) {
        }
        push.put("toberead", "false");
        setChanged();
        notifyObservers("onNewNotification");
    }

    /**
     * Changes the caller's map: stamps the local time to the minute and marks it unread. No
     * duplicate check is done here, unlike getNotifications.
     */
    public void addNewNotification(HashMap<String, String> push) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date date = new Date();
        push.put("date_added", formatter.format(date));
        push.put("toberead", "true");
        notifications.add(push);
        setChanged();
        notifyObservers("onNewNotification");
    }

    /**
     * Counts entries whose "toberead" parses as true, ignoring case. A missing value or any other
     * value counts as read.
     */
    public int unreadNotificationCount() {
        int cnt = 0;
        for (HashMap<String, String> n : notifications) {
            Boolean read = Boolean.valueOf(n.get("toberead"));
            if (read) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Merges the server archive into the local list, skipping ids already present. Observers are
     * told only when at least one entry was added.
     */
    public void getNotifications(Context context) {
        UserApi.getInstance().pushArchive(context, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray ja = new JSONArray(result);
                    boolean refresh = false;
                    for (int i = 0; i < ja.length(); i++) {
                        try {
                            JSONObject jo = ja.optJSONObject(i);
                            // toMap returns a HashMap, so the cast below holds. Nested arrays and
                            // objects are dropped.
                            Map<String, String> o = toMap(jo);
                            String mId = jo.getString("id");
                            // Copying the server id under this key lets containsNotification
                            // dedupe archive entries and push entries alike.
                            o.put("google.message_id", mId);
                            o.put("body", jo.getString("content"));
                            // Inverts the server flag: "read": false becomes "toberead" "true". An
                            // object lacking id, content or read throws and is skipped alone.
                            o.put("toberead", String.valueOf(!jo.getBoolean("read")));
                            if (!containsNotification(mId)) {
                                notifications.add((HashMap<String, String>) o);
                                refresh = true;
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (refresh) {
                        UserManager.this.setChanged();
                        UserManager.this.notifyObservers("onNewNotification");
                    }
                } catch (Exception e) {
                }

            }

            @Override
            public void onError(int errorCode, String error) {
            }
        });
    }

    /**
     * Flattens one level: scalars become their toString form, so 5 gives "5" and JSON null gives
     * "null". Nested containers are omitted.
     */
    public static Map<String, String> toMap(JSONObject object) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> it = object.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object v = object.get(key);
            if ((v instanceof JSONArray) || (v instanceof JSONObject)) {

            } else {
                map.put(key, v.toString());
            }
        }
        return map;
    }

    /**
     * Elements that are not objects, or that the User constructor rejects, are skipped, so the
     * list can be shorter than the array.
     */
    public ArrayList<User> buildList(JSONArray ja) {
        ArrayList<User> list = new ArrayList<>();
        for (int i = 0; i < ja.length(); i++) {
            try {
                list.add(new User(ja.getJSONObject(i)));
            } catch (Exception e) {
            }
        }
        return list;
    }


}
