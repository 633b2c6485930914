/*
 * Turns each error log call into an event with the tag, the message and, when there is one, the
 * throwable's text, stamped with the clock's time. The event is not written at once: the
 * dispatcher is handed a task that inserts it into the event store later. The warn and debug calls
 * store nothing.
 */
package com.calravik.retail.android.internal.storage;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.contract.LogListener;
import com.calravik.retail.android.internal.intents.Dispatcher;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.util.Option;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores the SDK's errors as "sdk_error" events, on the database thread, so that they reach the
 * server with the next upload. Debug and warning lines stay in the other logs.
 */
public class DatabaseLogger implements LogListener {
    public final EventStore eventStore;
    public final Dispatcher dispatcher;
    public final Clock clock;

    public DatabaseLogger(EventStore eventStore, Dispatcher dispatcher, Clock clock) {
        this.eventStore = eventStore;
        this.dispatcher = dispatcher;
        this.clock = clock;
    }

    @Override
    public void warn(String tag, String message, Option<Throwable> throwable) {
    }

    @Override
    public void error(String tag, String message, Option<Throwable> throwable) {
        final Map<String, String> extra = new HashMap<>();
        extra.put("tag", tag);
        extra.put("message", message);
        if (throwable.isDefined()) {
            // String.valueOf keeps only the throwable's toString text, which is its class and
            // message, not its stack trace.
            extra.put("exception", String.valueOf(throwable.get()));
        }
        // The time is taken when the error is logged, not when the queued insert runs, so a late
        // insert keeps the true error time.
        final Event event = new Event("sdk_error", new Date(clock.currentTime()), extra);
        dispatcher.enqueue(() -> eventStore.insertEvent(event));
    }

    @Override
    public void debug(String tag, String message, Option<Throwable> throwable) {
    }
}
