package com.calravik.retail.android.internal.core;

/**
 * Tracks the work started for one intent: each begin(tag) holds the work open until the matching
 * end(tag). The other names are the spellings callers use for the same two steps.
 */
public interface IntentCallback {
    void begin(String tag);

    void end(String tag);

    /** Writes a line to the log of this piece of work. */
    void log(String message);

    /** Index of the wake lock that keeps the device awake while this work runs. */
    int lockIndex();

    default void start(String tag) {
        begin(tag);
    }

    default void acquire(String tag) {
        begin(tag);
    }

    default void finish(String tag) {
        end(tag);
    }

    default void release(String tag) {
        end(tag);
    }
}
