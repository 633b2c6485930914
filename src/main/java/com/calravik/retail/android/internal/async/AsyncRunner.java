package com.calravik.retail.android.internal.async;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs blocking work, such as a request to the server, off the caller's thread and hands its
 * result to a callback on that same background thread.
 */
public final class AsyncRunner {
    /** Used when the caller names no executor. */
    private static final ExecutorService DEFAULT = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "plot-async");
        thread.setDaemon(true);
        return thread;
    });

    public interface Work<T> {
        T run();
    }

    public interface ResultCallback<T> {
        void onResult(T result);
    }

    private AsyncRunner() {
    }

    public static <T> void run(Executor executor, final Work<T> work, final ResultCallback<T> callback) {
        (executor != null ? executor : DEFAULT).execute(() -> callback.onResult(work.run()));
    }
}
