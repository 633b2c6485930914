package com.calravik.retail.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calravik.retail.android.internal.background.BackgroundController;

/**
 * Keeps the process in the foreground while the SDK works in the background. It does no work of
 * its own: the SDK binds it and, through the binder, puts it in the foreground with its sticky
 * notification, then stops it when the work is done.
 */
public class BackgroundProcessingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new BackgroundController.ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not restarted by the system: the SDK starts it again when it has work.
        return START_NOT_STICKY;
    }
}
