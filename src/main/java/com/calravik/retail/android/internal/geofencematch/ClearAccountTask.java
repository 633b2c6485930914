/*
 * Runs on the database executor as the delayed step of ClearAccountCallback. It starts a forced
 * match through onRequest with a no-op completion, then releases the callback's hold even if
 * onRequest throws.
 */
package com.calravik.retail.android.internal.geofencematch;

import com.calravik.retail.android.internal.background.DatabaseOperation;
import com.calravik.retail.android.internal.util.Option;

public class ClearAccountTask implements DatabaseOperation {
    public final ClearAccountCallback owner;
    public final Option trigger;
    
    public ClearAccountTask(ClearAccountCallback owner, Option trigger){
        this.owner = owner;
        this.trigger = trigger;
    }
    
    @Override
    public void execute(){
        try {
            owner.matcher.onRequest(owner.callback, trigger, CompletionCallback.noOp);
        } finally {
            owner.callback.release("GeofenceMatchService_plotClearAccount");
        }
    }
}
