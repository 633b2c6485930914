/*
 * Turns a data-update result into a delayed forced match run. onResult takes a hold on the
 * IntentCallback and queues a ClearAccountTask, which later calls the matcher's onRequest.
 */
package com.calravik.retail.android.internal.geofencematch;

import com.calravik.retail.android.internal.background.DatabaseThreadRunner;
import com.calravik.retail.android.internal.background.PageResultCallbacks;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.util.Option;

public class ClearAccountCallback implements PageResultCallbacks.ResultCallback {
    public final GeofenceMatchService matcher;
    public final IntentCallback callback;

    public ClearAccountCallback(GeofenceMatchService matcher, IntentCallback callback){
        this.matcher = matcher;
        this.callback = callback;
    }

    @Override
    public void onResult(boolean success, Option<Trigger> trigger) {
        // ClearAccountTask releases this hold in a finally block under the same tag, so both tag
        // strings must stay identical.
        callback.acquire("GeofenceMatchService_plotClearAccount");
        
        ClearAccountTask task = new ClearAccountTask(this, trigger);
        ((DatabaseThreadRunner) matcher.executor).enqueueDelayed(task, 1000);
    }
}
