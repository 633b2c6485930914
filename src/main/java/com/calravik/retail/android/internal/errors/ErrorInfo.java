package com.calravik.retail.android.internal.errors;

import com.calravik.retail.android.internal.util.Option;

/**
 * The server's verdict in a reply body: whether the request succeeded, and if not its message and
 * code.
 */
public final class ErrorInfo {
    public final boolean success;
    public final Option<String> message;
    public final Option<String> code;

    public ErrorInfo(boolean success, Option<String> message, Option<String> code) {
        this.success = success;
        this.message = message;
        this.code = code;
    }
}
