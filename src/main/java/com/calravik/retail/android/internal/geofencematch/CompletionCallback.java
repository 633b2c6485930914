package com.calravik.retail.android.internal.geofencematch;

import com.calravik.retail.android.internal.core.IntentCallback;

/*
    Callback that is given the logger on completion; noOp does nothing.
 */
public interface CompletionCallback {
    void onComplete(IntentCallback logger);

    /**
     * Shared callback for callers that need no completion action.
     */
    CompletionCallback noOp = new CompletionCallback() {
        @Override
        public void onComplete(IntentCallback logger) {
        }
    };
}
