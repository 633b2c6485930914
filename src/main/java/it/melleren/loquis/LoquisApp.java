/*
 * Application object that keeps a static reference to itself for getContext and watches the whole
 * process moving to and from the foreground. On start it registers as a process lifecycle
 * observer, initialises UserManager, deletes three cached files once (recorded by a preference
 * flag) and initialises the location SDK. When the app goes to the background while
 * MellerenManager is in navigator mode, it starts LocationTracker as a foreground service, and it
 * sends a stop request when the app returns.
 */
package it.melleren.loquis;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.calravik.retail.android.Plot;

import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.UserManager;
import it.melleren.loquis.service.LocationTracker;

import java.io.File;

public class LoquisApp extends Application implements LifecycleObserver {

    /**
     * Set in the constructor, so getContext returns the application as soon as the instance
     * exists, even before onCreate runs.
     */
    private static LoquisApp instance;
    public static Bundle extra;
    public static String action;
    public static Uri data;
    /**
     * Set by the process lifecycle callbacks: true after ON_STOP and false after ON_START.
     */
    public static boolean inBackground;
    /**
     * True only between the start request in onMoveToBackground and the stop request in
     * onMoveToForeground, so a stop is sent only after a start was sent.
     */
    public boolean locationServiceStarted;

    public LoquisApp() {
        locationServiceStarted = false;
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
            UserManager.initialize(getApplicationContext());
            // One-time removal of cached files, remembered through a preference flag
            SharedPreferences prefFix = getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE);
            // The files are deleted only while the flag is absent; delete() on a missing file just
            // returns false.
            if (!prefFix.contains("fixed")) {
                File dir = getFilesDir();
                File file1 = new File(dir, "ZoomTables.data");
                File file2 = new File(dir, "SavedClientParameters.data.cs");
                // The third name ends with the package name, so it follows the application id.
                File file3 = new File(dir, "DATA_ServerControlledParametersManager.data.v1." + getBaseContext().getPackageName());
                file1.delete();
                file2.delete();
                file3.delete();
                // Update preference to indicate that the files have been removed
                prefFix.edit().putBoolean("fixed", true).apply();
            }
        } catch (Exception e) {
        }
        // The location SDK; its settings are in the asset plotconfig.json.
        Plot.init(this);
    }

    public boolean isDark() {
        // Masks uiMode to its night bits and returns true only for UI_MODE_NIGHT_YES, so an
        // undefined mode counts as not dark.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        inBackground = false;
        if (locationServiceStarted) {
            try {
                final Intent intent = new Intent(this, LocationTracker.class);
                intent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                startService(intent);
                locationServiceStarted = false;
            } catch (Exception e) {
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        inBackground = true;
        try {
            MellerenManager melleren = MellerenManager.getInstance();
            // Tracking starts only in navigator mode; otherwise the app moves to the background
            // with no service.
            if (melleren.navigatorMode) {
                final Intent intent = new Intent(this, LocationTracker.class);
                intent.setAction("ACTION_START_FOREGROUND_SERVICE");
                startService(intent);
                locationServiceStarted = true;
            }
        } catch (Exception e) {
        }
    }
}
