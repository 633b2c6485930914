package com.calravik.retail.android.internal.common;

/**
 * Receives the result of an asynchronous step.
 */
public interface Callback<T> {
    void onResult(T result);
}
