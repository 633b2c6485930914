package com.calravik.retail.android.internal.http;

/**
 * Runs requests to the SDK's server off the caller's thread and reports to a callback.
 */
public interface HttpClient {
    <T> void executeAsync(HttpRequest request, ResponseCallback<T> callback, ResponseParser<T> parser);

    void executeAsyncString(HttpRequest request, StringResponseCallback callback);
}
