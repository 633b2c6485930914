/*
 * Service connection that, once bound, puts the emulator testing service into the foreground with
 * a sticky notification. The controller it holds supplies both the notification factory, for the
 * app name and the builder, and the context used for logging. The option is handed unchanged to
 * the builder; SettingsHandler passes the stored small icon here. Nothing happens on disconnect,
 * so the foreground state is left to the service itself.
 */
package com.calravik.retail.android.internal.background;

import android.app.Notification;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

public class EmulatorServiceConnection implements ServiceConnection {

    public final BackgroundController manager;
    public final Option notificationOption;

    public EmulatorServiceConnection(BackgroundController manager, Option notificationOption) {
        this.manager = manager;
        this.notificationOption = notificationOption;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        try {
            // The notification is built first because startForeground needs it. The binder is then
            // cast to the controller's ServiceBinder to reach the service. Id 10001 differs from
            // the 10000 used for the fake-location notification, so the two notifications do not
            // replace each other.
            Notification note = manager.notificationFactory.buildStickyNotification(
                manager.notificationFactory.getAppName(), None.getInstance(), "You are using a emulator test (uses more battery)", notificationOption);

            ((BackgroundController.ServiceBinder) iBinder).service.startForeground(10001, note);
        } catch (Exception e) {
            // Any failure, including a binder that is not a ServiceBinder, is only logged.
            SdkLog.log(manager.context, "StickyNotification", "Failed to handle onServiceConnected for emulator testing", e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
    }
}
