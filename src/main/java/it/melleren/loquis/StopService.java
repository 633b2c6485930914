/*
 * A bound service whose binder hands the service instance to clients in the same process. When the
 * user removes the app's task, it calls SpeechManagerFactory.resetAll and then stops itself.
 */
package it.melleren.loquis;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import it.melleren.loquis.model.SpeechManagerFactory;

public class StopService extends Service {
    private final IBinder binder = new LocalBinder();

    public StopService() {
    }
    @Override
    public final IBinder onBind(Intent intent) {
        return this.binder;
    }

    public class LocalBinder extends Binder {
        StopService getService() {
            return StopService.this;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        SpeechManagerFactory.resetAll(this);
        this.stopSelf();
    }
}
