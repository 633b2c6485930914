package it.melleren.loquis;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ProcessLifecycleOwner;

import it.melleren.loquis.api.AudioApi;
import it.melleren.loquis.api.ChannelApi;
import it.melleren.loquis.api.CommentApi;
import it.melleren.loquis.api.ContributionsApi;
import it.melleren.loquis.api.FeaturedApi;
import it.melleren.loquis.api.LoginApi;
import it.melleren.loquis.api.LoquisApi;
import it.melleren.loquis.api.PlaylistApi;
import it.melleren.loquis.api.ProductApi;
import it.melleren.loquis.api.ProfileApi;
import it.melleren.loquis.api.UserApi;
import it.melleren.loquis.login.LoginFacebookManager;
import it.melleren.loquis.login.LoginGoogleManager;
import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.SpeechManager;
import it.melleren.loquis.model.SpeechManagerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import stubs.backend.BackendServer;

/**
 * Test support: runs the app from its launcher against the backend stand-in, as a user would, and
 * puts data on the stand-in the way another user of the service would (over its HTTP API).
 */
public class AppRun {

    public final BackendServer server;

    public AppRun() throws IOException {
        server = BackendServer.start(0);
        server.applySettings();
        freshSingletons();
    }

    /**
     * The app's singletons outlive a test in Robolectric's sandbox, with the address of the last
     * test's stand-in and its lists: each run starts them afresh, as a new process would.
     */
    static void freshSingletons() throws IOException {
        // Each class keeps its instance in a static field of its own type.
        Class<?>[] singletons = {LoginApi.class, ProfileApi.class, UserApi.class, LoquisApi.class, ChannelApi.class,
            PlaylistApi.class, FeaturedApi.class, CommentApi.class, ContributionsApi.class, AudioApi.class,
            ProductApi.class, ListDataManager.class, GPSManager.class, LoginGoogleManager.class, LoginFacebookManager.class};
        try {
            for (Class<?> c : singletons) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
            // The process lifecycle still counts the earlier tests' activities as started.
            Object process = ProcessLifecycleOwner.get();
            for (String name : new String[] {"mStartedCounter", "mResumedCounter", "mPauseSent", "mStopSent"}) {
                Field f = ProcessLifecycleOwner.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(process, f.getType() == int.class ? (Object) 0 : (Object) true);
            }
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        SpeechManagerFactory.resetAll(RuntimeEnvironment.getApplication());
        SpeechManager.initInstance(RuntimeEnvironment.getApplication());
    }

    public void stop() {
        server.stop();
    }

    /** Runs the main looper until the condition holds: the app's HTTP answers arrive on it. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app from its launcher; returns the activity on screen (PreLoginActivity for a new user). */
    public Activity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppStartTest.launcher()).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next == null)
            return main;
        return Robolectric.buildActivity(PreLoginActivity.class, next).setup().get();
    }

    /** A new user who taps "skip" on the login screen: the home screen. */
    public MainActivity startAsGuest() {
        Activity login = launch();
        login.findViewById(R.id.buttonSkip).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Logs in on the login screen's e-mail dialog, as a user does; returns the main screen. */
    public MainActivity login(String email, String password) {
        Activity pre = launch();
        pre.findViewById(R.id.buttonLoquis).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editEmail)).setText(email);
        ((EditText) dialog.findViewById(R.id.editPassword)).setText(password);
        dialog.findViewById(R.id.buttonSubmit).performClick();
        waitFor("login", () -> shadowOf(pre).peekNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(pre).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The fragment on screen in the navigation host. */
    public static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
            .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Sends one call to the stand-in as a client of the service; returns its result. */
    public Object call(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null)
            c.setRequestProperty("X-Loquis-App-AuthToken", token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!answer.optString("status").equals("ok"))
                throw new IllegalStateException(path + ": " + answer);
            return answer.opt("result");
        }
    }

    /** Registers a user with the e-mail PIN the stand-in issues; returns the user's auth token. */
    public String newUser(String email, String password) throws Exception {
        JSONObject account = new JSONObject().put("email", email).put("password", password);
        call("POST", "/v1/register/password", null, account);
        call("POST", "/v1/register/password", null, new JSONObject(account.toString()).put("pin", server.lastPin(email)));
        return ((JSONObject) call("POST", "/v2/login/password", null, account)).getString("token");
    }

    /** A channel of the user's, as its author makes it; returns the stand-in's channel. */
    public JSONObject newChannel(String token, String name) throws Exception {
        return (JSONObject) call("POST", "/studio/v1/channels", token,
            new JSONObject().put("name", name).put("description", name).put("color", "3366cc"));
    }

    /** A published loquis in the channel at the given place, with a text to speak; returns it. */
    public JSONObject newLoquis(String token, JSONObject channel, String name, double lat, double lon) throws Exception {
        JSONObject loquis = (JSONObject) call("POST", "/studio/v1/loquis", token, new JSONObject().put("name", name)
            .put("description", "About " + name).put("channel_id", channel.getInt("id")).put("latitude", lat).put("longitude", lon));
        return (JSONObject) call("PUT", "/studio/v1/loquis/" + loquis.getInt("id") + "/publish", token, new JSONObject());
    }
}
