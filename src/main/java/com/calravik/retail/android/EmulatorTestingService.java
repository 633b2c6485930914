package com.calravik.retail.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calravik.retail.android.internal.background.BackgroundController;

/**
 * Holds the "emulator test" sticky notification while emulator testing is on. The SDK binds it
 * and puts it in the foreground through the binder.
 */
public class EmulatorTestingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new BackgroundController.ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }
}
