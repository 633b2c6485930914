/*
 * Defines lifecycle and request callbacks that take a logger and, for some, an optional trigger.
 * CompositeListener fans each call out to every listener in a collection.
 */
package com.calravik.retail.android.internal.listener;

import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.geofencematch.CompletionCallback;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.common.Preconditions;

import java.util.Collection;

/*
    Listener callbacks; CompositeListener forwards every call to all of its listeners.
 */
public interface EventListener {
    void onStart(IntentCallback logger);

    void onEnable(IntentCallback intentLogger, Option<Trigger> triggerOption);

    void onClearData(IntentCallback intentLogger, Option<Trigger> triggerOption);

    void onRequest(IntentCallback intentLogger, Option<Trigger> trigger, CompletionCallback cb);

    void onStop(IntentCallback logger);

    /**
     * Listeners are called in the collection's iteration order. An exception from one stops
     * delivery to the rest, since no loop catches it.
     */
    final class CompositeListener implements EventListener {
        public final Collection<EventListener> listeners;

        public CompositeListener(Collection<EventListener> listeners) {
            Preconditions.checkNotNull(listeners);
            // The collection is kept by reference, not copied, so adding to or removing from it
            // later changes which listeners receive calls.
            this.listeners = listeners;
        }

        @Override
        public void onStart(IntentCallback logger) {
            for (EventListener listener : listeners) {
                listener.onStart(logger);
            }
        }

        @Override
        public void onEnable(IntentCallback intentLogger, Option<Trigger> triggerOption) {
            for (EventListener listener : listeners) {
                listener.onEnable(intentLogger, triggerOption);
            }
        }

        @Override
        public void onClearData(IntentCallback intentLogger, Option<Trigger> triggerOption) {
            for (EventListener listener : listeners) {
                listener.onClearData(intentLogger, triggerOption);
            }
        }

        @Override
        public void onRequest(IntentCallback intentLogger, Option<Trigger> trigger, CompletionCallback cb) {
            for (EventListener listener : listeners) {
                // Every listener receives the same CompletionCallback instance.
                listener.onRequest(intentLogger, trigger, cb);
            }
        }

        @Override
        public void onStop(IntentCallback logger) {
            for (EventListener listener : listeners) {
                listener.onStop(logger);
            }
        }
    }
}
