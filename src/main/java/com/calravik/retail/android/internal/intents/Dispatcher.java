package com.calravik.retail.android.internal.intents;

import com.calravik.retail.android.internal.background.DatabaseOperation;

/**
 * Runs database operations one at a time on the SDK's worker thread.
 */
public interface Dispatcher {
    void enqueue(DatabaseOperation operation);

    void enqueueDelayed(DatabaseOperation operation, int delay);
}
