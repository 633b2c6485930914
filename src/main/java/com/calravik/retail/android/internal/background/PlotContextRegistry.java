/*
 * Keeps live Trigger objects in a synchronized map keyed by the string form of their id, so an
 * Intent carrying that id in the CONTEXT_INTENT_ID extra can be mapped back to its Trigger.
 * createContext registers a new Trigger, and retainContext and releaseContext raise and lower its
 * usage count. A release that brings the count to zero removes that context and also sweeps out
 * every other context older than timeoutMillis. removeContext records a "debuglog_entry" event for
 * a context whose collected data has contents before dropping it.
 */
package com.calravik.retail.android.internal.background;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracks live Plot contexts under a unique id that can be passed with an Intent, so the
 * context can be looked up again when the Intent is handled.
 */
@SuppressWarnings("CollectionWithoutInitialCapacity")
public final class PlotContextRegistry implements IntentContext {
    public final Clock clock;
    public final EventManager logger;
    public final Map<String, Trigger> activeContexts;
    public final Context context;
    /**
     * Age limit in milliseconds, measured from a context's created time, after which the sweep in
     * releaseContext removes it.
     */
    public final int timeoutMillis;
    /**
     * Guards usage count changes only; the map uses its own monitor, so these are two separate
     * locks.
     */
    public final Object lock = new Object();

    public PlotContextRegistry(Clock clock, EventManager logger, Context context, int timeoutMillis) {
        this.clock = clock;
        this.logger = logger;
        // synchronizedMap makes single calls atomic, but iterating requires holding the map's
        // monitor, as releaseContext does.
        this.activeContexts = Collections.synchronizedMap(new HashMap<>());
        this.context = context;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public Option<Trigger> getContextForIntent(Intent intent) {
        //Obtain PlotContext Id from Intent identifying callback Plot Context
        String contextId = intent.getStringExtra("CONTEXT_INTENT_ID");
        // A missing extra is logged and gives None; an unknown or already removed id also gives
        // None.
        if (contextId == null) {
            SdkLog.log(context, None.getInstance(), "PlotContext", "Intent %s doesn't contain plotContext key", intent.getAction());
            return None.getInstance();
        }
        Trigger found = this.activeContexts.get(contextId);
        return found != null ? new Some<>(found) : None.getInstance();
    }

    @Override
    public void retainContext(Option<Trigger> optContext) {
        // Only contexts still in the map are counted, so retaining an empty Option or a removed
        // context does nothing.
        if (isRegistered(optContext)) {
            if (this.activeContexts.containsKey(optContext.get().id.toString())) {
                adjustUsage(optContext.get(), true);
            }
        }
    }

    @SuppressWarnings("BooleanMethod")
    public final boolean isRegistered(Option<Trigger> optContext) {
        if (optContext.isEmpty()) return false;
        if (!activeContexts.containsKey(optContext.get().id.toString())) {
            return false;
        }
        return true;
    }

    public Option<Trigger> createContext(TriggerSource triggerType, String serviceClassName, Class<?> cl) {
        // This UTC creation time is what the timeout sweep measures age from.
        Date created = clock.utcCalendar().getTime();
        Trigger ctx = new Trigger(triggerType, serviceClassName, cl, created);
        this.activeContexts.put(ctx.id.toString(), ctx);
        return new Some<>(ctx);
    }

    public final void removeContext(Trigger ctx) {
        // Only contexts that collected contents are logged
        if (ctx.contextData.hasContents()) {
            Date d = clock.utcCalendar().getTime();
            HashMap<String, String> data = new HashMap<>();
            data.put("contents", ctx.contextData.toString());
            logger.recordEventWithContext("debuglog_entry", d, data, new Some<>(ctx));
        }
        this.activeContexts.remove(ctx.id.toString());
    }

    public void releaseContext(Option<Trigger> optContext) {
        if (isRegistered(optContext)) {
            adjustUsage(optContext.get(), false);
            // if the context has no more users, remove it and any timed-out contexts
            if (optContext.get().usageCount == 0) {
                removeContext(optContext.get());
                // Expired contexts are collected first and removed after the loop, because
                // removing entries from a HashMap while iterating its entrySet throws
                // ConcurrentModificationException.
                ArrayList<Trigger> contextsToRemove = new ArrayList<>();
                Calendar cal = clock.utcCalendar();
                synchronized (this.activeContexts) {
                for (Map.Entry<String, Trigger> ctxEntry : this.activeContexts.entrySet()) {
                    Trigger checkCtx = ctxEntry.getValue();
                    // One Calendar is reused: each pass resets it to the context's creation time
                    // and adds timeoutMillis. Example: a context created at 10:00:00.000 with
                    // timeoutMillis 60000 expires once the current time is after 10:01:00.000.
                    cal.setTime(checkCtx.created);
                    cal.add(Calendar.MILLISECOND, this.timeoutMillis);
                    if (clock.utcCalendar().getTime().after(cal.getTime())) {
                        contextsToRemove.add(checkCtx);
                        SdkLog.log(context, None.getInstance(), "PlotContext",
                                "PlotContext timeout: %s", checkCtx.toString());
                    }
                }
                }
                // Called outside the map lock; removing an id that is already gone leaves the map
                // unchanged.
                for (Trigger ctx : contextsToRemove) {
                    removeContext(ctx);
                }
            }
        }
    }

    /**
     * Changes the count under lock so concurrent retains and releases do not lose updates.
     */
    public final void adjustUsage(Trigger ctx, boolean isStart) {
        synchronized (lock) {
            if (isStart) {
                ctx.usageCount++;
            } else {
                ctx.usageCount--;
            }
        }
    }
}
