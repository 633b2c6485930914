package com.calravik.retail.android.internal.http;

import com.calravik.retail.android.internal.util.Option;

/**
 * The outcome of a request: a 2xx reply with its parsed body, or an error, which always carries
 * its exception.
 */
public interface ResponseCallback<T> {
    void onResponse(HttpResponse<T> response);

    void onError(Option<HttpResponse<T>> response, Option<Exception> exception);
}
