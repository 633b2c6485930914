/*
 * Starts the SDK's background service and lets it be stopped again from a notification action.
 * startBackgroundService picks the service-start call that fits the Android version, and
 * canStartForeground checks whether a foreground service is allowed. Each StickyConnection
 * listener is filled in by StickyServiceConnection once the service binds. When the
 * close-background broadcast reaches handleIntent, every listener unbinds and stops its service,
 * and then the app's launch activity is opened.
 */
package com.calravik.retail.android.internal.background;

import android.Manifest;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.intents.Dispatcher;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.IntentHandler;
import com.calravik.retail.android.internal.platform.NotificationFactoryHolder;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.broadcast.ActivityLifecycleTracker;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class BackgroundController implements MatchRunCallbacks, IntentHandler {
    public final Context context;
    public final NotificationFactoryHolder notificationFactory;
    public final Dispatcher scheduler;
    public final Settings settings;
    public final SettingsStore repository;
    public final ActivityLifecycleTracker logger;

    /**
     * Use a LegacyServiceStarter or a ForegroundServiceStarter
     */
    public interface ServiceStarter {
        /**
         * Implementations only differ in which Context call they use to start the service
         * described by the intent.
         */
        void start(Context context, Intent intent);
    }

    /**
     * Below Android O we use Context.startService
     */
    public class LegacyServiceStarter implements ServiceStarter {
        @Override
        public void start(Context context, Intent intent) {
            context.startService(intent);
        }
    }

    /**
     * On Android O and above we must use Context.startForegroundService
     */
    public class ForegroundServiceStarter implements ServiceStarter {
        @Override
        public void start(Context context, Intent intent) {
            context.startForegroundService(intent);
        }
    }

    public BackgroundController(Context context, NotificationFactoryHolder notificationFactory, Dispatcher scheduler, Settings settings, SettingsStore repository, ActivityLifecycleTracker logger) {
        this.context = context;
        this.notificationFactory = notificationFactory;
        this.scheduler = scheduler;
        this.settings = settings;
        this.repository = repository;
        this.logger = logger;
    }

    /**
     * Starts the service, as a foreground service on Android O and above.
     */
    public final void startBackgroundService(Intent intent) {
        // A new starter is chosen on each call. On O and above, a service started this way must
        // call startForeground shortly after starting, or the system stops it.
        ServiceStarter serviceStarter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new ForegroundServiceStarter() : new LegacyServiceStarter();
        serviceStarter.start(context, intent);
    }
    /**
     * Listeners remove themselves in onComplete, so handleIntent iterates over a copy.
     */
    public final List<Callback> listeners = new LinkedList<>();
    public boolean running = false;

    /**
     * Passing the Service object through the binder lets a client in the same process call
     * startForeground, stopForeground and stopSelf on it directly. StickyServiceConnection casts
     * the received IBinder to this type.
     */
    public static class ServiceBinder extends Binder {
        public final Service service;

        public ServiceBinder(Service service) {
            this.service = service;
        }
    }

    public class StickyConnection implements Callback {
        @Nullable
        public ServiceBinder binder;

        @Nullable
        public ServiceConnection connection;

        @Override
        public void onComplete() {
            listeners.remove(this);
            // Both fields are set only when the service connects. If onComplete runs before that,
            // it just drops the listener and does not unbind. Clearing binder afterwards means a
            // second call does nothing more than a no-op removal.
            if (binder != null && connection != null) {
                context.unbindService(connection);
                // Passing true removes the foreground notification along with the foreground
                // state, and stopSelf then ends the started service.
                binder.service.stopForeground(true);
                binder.service.stopSelf();
                binder = null;
            }
        }
    }

    /**
     * If it is possible to start a foreground service.
     *
     * Below Android P this method returns true.
     * On Android P and above, the app requires the permission FOREGROUND_SERVICE.
     */
    public final boolean canStartForeground() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return true;
        }

        // Runs only on P and above. A missing grant is logged and reported as false instead of
        // letting a later startForeground call fail.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
            SdkLog.log(context, "StickyNotification", "Cannot start foreground service. Missing permission 'android.permission.FOREGROUND_SERVICE'.");
            return false;
        }

        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Broadcast handling
    ////////////////////////////////////////////////////////////////////////////////
    @Override
    public Collection<String> getActions() {
        // This handler receives only this action, and it is the same action the sticky
        // notification's PendingIntent sends.
        return Collections.singletonList("com.calravik.close-background");
    }

    @Override
    public void handleIntent(Intent intent, IntentCallback unused) {
        if ("com.calravik.close-background".equals(intent.getAction())) {
            // Each listener's onComplete removes itself from the list, so the loop walks a
            // snapshot. Removing from the live list during iteration would throw
            // ConcurrentModificationException.
            for (Callback listener : new LinkedList<>(listeners)) {
                listener.onComplete();
            }

            // Launch the main activity.
            try {
                // The package manager returns null if the app has no launcher activity, and in
                // that case nothing is started.
                Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (LaunchIntent != null) {
                    // NEW_TASK is needed because the context here need not be an Activity.
                    LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(LaunchIntent);
                }
            } catch (ActivityNotFoundException e) {
                // Only ActivityNotFoundException is caught here. The listeners have already been
                // completed by this point, so a failed launch leaves the service stopped.
                SdkLog.log(context, "StickyNotification", "Failed to show main activity", e);
            }
        }
    }
}
