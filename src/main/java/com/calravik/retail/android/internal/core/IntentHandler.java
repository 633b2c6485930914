package com.calravik.retail.android.internal.core;

import android.content.Intent;

import com.calravik.retail.android.internal.dispatch.MessageHandler;

/**
 * Handles the internal intents whose actions it declares; the dispatcher calls it on the worker
 * thread.
 */
public interface IntentHandler extends MessageHandler {
    void handleIntent(Intent intent, IntentCallback callback);
}
