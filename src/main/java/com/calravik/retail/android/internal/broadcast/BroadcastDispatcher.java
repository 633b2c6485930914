/*
 * Routes intents by action to handlers, running each on the dispatcher's queue instead of the
 * caller's thread. handleBroadcast resolves the component provider and service registry, then
 * creates a callback named after the action. It wraps the work in a QueueEntry, and when that
 * entry runs, dispatchIntent looks up the handler. callback.finish is always called with the same
 * name once the entry has run. Setup failures are logged, not thrown.
 */
package com.calravik.retail.android.internal.broadcast;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.background.DatabaseThreadRunner;
import com.calravik.retail.android.internal.background.QueueEntry;
import com.calravik.retail.android.internal.intents.Dispatcher;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.IntentHandler;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.common.OptionFactory;
import com.calravik.retail.android.internal.support.ServiceProvider;

/**
 * Class that handles incoming intents and redirects them to their
 * handler based on their action.
 */
public class BroadcastDispatcher {
    /**
     * Handles the given Intent.
     *
     * @param tag The tag to use in logging.
     * @param context The context to use.
     * @param intent The intent.
     */
    public static void handleBroadcast(
            final String tag,
            final Context context,
            final Intent intent) {

        try {
            final ComponentProvider pregistry =
                ComponentRegistry.getPlotInstance(context);
            final Logger registry = ServiceRegistryHolder.getServiceRegistry(context);
            // The same name is used to create and to finish the callback, so the two calls pair
            // up.
            final String name = "Handler: " + intent.getAction();
            final IntentCallback callback = ((ServiceProvider)registry).createCallback(name);

            final Dispatcher dispatcher = ComponentRegistry.instance.dispatcher;

            ((DatabaseThreadRunner)dispatcher).enqueue(
                new QueueEntry() {
                    @Override
                    public void execute() {
                        // The finally block finishes the callback even when the handler throws or
                        // no handler exists.
                        try {
                            dispatchIntent(tag, intent, pregistry, callback);
                        } finally {
                            callback.finish(name);
                        }
                    }

                    @Override
                    public String name() {
                        return "BroadcastHandlerEntryPoint: " + intent.getAction();
                    }
                }
            );
        } catch (Exception t) {
            // This catches only failures before or during enqueueing. Exceptions inside execute
            // happen later on the queue and are not caught here.
            SdkLog.logError(context, tag, "Failed to handle Intent", t);
        }
    }

    public static void dispatchIntent(
            String tag,
            Intent intent,
            ComponentProvider registry,
            IntentCallback callback) {
        String action = intent.getAction();

        // Handlers are looked up by the intent's action in cooldownByTag.
        Option<IntentHandler> handlerOpt =
                OptionFactory.ofNullable((IntentHandler) ComponentRegistry.instance.cooldownByTag.get(action));

        // An action with no registered handler is dropped silently. Its callback is still finished
        // by the caller.
        if (!handlerOpt.isEmpty()) {
            handlerOpt.get().handleIntent(intent, callback);
        }
    }
}
