package com.huawei.hmf.tasks;

/**
 * Stand-in for HMS's {@code com.huawei.hmf.tasks.Tasks}: makes finished tasks, for callers and
 * for the other HMS stand-ins.
 */
public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> fromResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> fromException(Exception exception) {
        return new Task<>(null, exception);
    }
}
