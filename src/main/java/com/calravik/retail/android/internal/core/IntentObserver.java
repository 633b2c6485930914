package com.calravik.retail.android.internal.core;

import com.calravik.retail.android.internal.listener.EventListener;

/**
 * A handler of internal intents that also follows the service's start, stop and data requests
 * (the external-region handler).
 */
public interface IntentObserver extends IntentHandler, EventListener {
}
