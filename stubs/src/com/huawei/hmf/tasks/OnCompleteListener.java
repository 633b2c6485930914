package com.huawei.hmf.tasks;

/**
 * Stand-in for HMS's {@code com.huawei.hmf.tasks.OnCompleteListener}: told when a task has
 * finished, whether it succeeded or failed.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
