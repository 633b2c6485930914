package com.calravik.retail.android.internal.http;

import java.util.List;
import java.util.Map;

/**
 * A reply from the server: its status code, parsed body and headers.
 */
public class HttpResponse<T> {
    public final int code;
    public final T body;
    public final Map<String, List<String>> headers;

    public HttpResponse(int code, T body, Map<String, List<String>> headers) {
        this.code = code;
        this.body = body;
        this.headers = headers;
    }
}
