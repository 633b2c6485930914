package com.calravik.retail.android.internal.contract;

import java.util.List;

/**
 * The current list of log destinations. The list is replaced as a whole, never changed in place,
 * so a writer iterating it is never disturbed.
 */
public final class LogListeners {
    public volatile List<LogListener> listeners;

    public LogListeners(List<LogListener> listeners) {
        this.listeners = listeners;
    }
}
