/*
 * Keeps track of whether any of the app's activities is in use and reports the app going to the
 * foreground or background. The constructor registers the instance for activity lifecycle
 * callbacks. Resumed activities are recorded by package-qualified class name, and stopped ones are
 * removed. A foreground event is sent when a resume finds the set empty, and a background event
 * when a stop empties it. Neither is sent when configurationChanging is set, so a recreated
 * activity, such as after a rotation, does not report a background and foreground pair. Events go
 * out through BroadcastDispatcher.handleBroadcast.
 */
package com.calravik.retail.android.internal.broadcast;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calravik.retail.android.internal.common.SdkLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Tracks Activity related Lifecycle event to send "App went to background" and
 * "App went to foreground" events.
 */
public final class ActivityLifecycleTracker
        implements Application.ActivityLifecycleCallbacks {

    /**
     * Entries are keyed by class name, so two live instances of the same activity class count as
     * one entry.
     */
    public final Set<String> activeActivities = new HashSet<>();
    /**
     * Written on every stop and read on the next resume or stop, so it carries the rotation state
     * across the recreate.
     */
    public boolean configurationChanging = false;
    public final Context context;

    public ActivityLifecycleTracker(Context context) {
        this.context = context;
        // Registration happens in the constructor, so each new instance adds another set of
        // callbacks.
        registerCallbacks();
    }

    /**
     * The action name goes in "actionName", and the id goes in a one-entry map under "item_id" in
     * "extra".
     */
    public final void sendAttributionEvent(String key, String id) {
        final Intent intent =
            new Intent("com.calravik.internal.send_attribution_event");

        intent.putExtra("actionName", key);
        final HashMap<String, String> obj = new HashMap<>();
        obj.put("item_id", id);
        intent.putExtra("extra", obj);
        BroadcastDispatcher.handleBroadcast(
            "ActivityLifecycle", context, intent);
    }

    public final void registerCallbacks() {
        Context ac = context.getApplicationContext();
        // If the application context is not an Application, no callbacks are registered and no
        // events are ever sent.
        if (ac instanceof Application) {
            ((Application)ac).registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            String className =
                activity.getPackageName() + "." + activity.getLocalClassName();

            // At app launch the set is empty and the flag is false, so one foreground event is
            // sent. Later resumes find the set non-empty and send nothing.
            if (!hasActiveActivities() && !configurationChanging) {
                sendAttributionEvent("app_in_foreground", className);

                Intent intent = new Intent("com.calravik.internal.foreground_update");
                BroadcastDispatcher.handleBroadcast("ActivityLifecycle", context, intent);
            }

            activeActivities.add(className);
        } catch (Exception e) {
            SdkLog.logError(
                context, "ActivityLifecycle", "Unhandled exception in onActivityResumed", e);
        }
    }

    @Override
    public void onActivitySaveInstanceState(
            Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            // This must be read before the emptiness check. During a rotation it is true, so
            // neither the stop nor the following resume of the recreated activity sends an event.
            configurationChanging = activity.isChangingConfigurations();

            String className =
                activity.getPackageName() + "." + activity.getLocalClassName();

            // Removal happens on stop rather than pause. Android resumes the next activity before
            // stopping the previous one, so switching between activities never briefly empties the
            // set.
            activeActivities.remove(className);

            if (!hasActiveActivities() && !configurationChanging) {
                sendAttributionEvent("app_in_background", className);
            }
        } catch (Exception e) {
            // Exceptions are logged rather than rethrown, so a failure here does not propagate
            // into the host app's lifecycle dispatch.
            SdkLog.logError(
                context, "ActivityLifecycle", "Unhandled exception in onActivityStopped", e);
        }
    }

    public boolean hasActiveActivities() {
        return !activeActivities.isEmpty();
    }
}
