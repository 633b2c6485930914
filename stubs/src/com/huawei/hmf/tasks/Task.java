package com.huawei.hmf.tasks;

/**
 * Stand-in for HMS's {@code com.huawei.hmf.tasks.Task} (HMS is not served). Every stand-in
 * operation finishes before it returns, so a task is born complete: it holds either a result or
 * an exception, and a listener added later runs at once on the caller's thread.
 */
public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /** The result, or null when the task failed. */
    public TResult getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
