package com.calravik.retail.android.internal.exceptions;

import com.calravik.retail.android.internal.util.Option;

/**
 * A request to the SDK's server that failed: an HTTP error, or an error reported in the reply.
 */
public class HttpException extends Exception {
    public HttpException(String message) {
        super(message);
    }

    /**
     * "Plot error: code - message" when the server named the error, else "HTTP code: n".
     */
    public static String buildMessage(Option<String> message, Option<String> code) {
        if (message.isDefined()) {
            return "Plot error: " + code.getOrElse("unknown") + " - " + message.get();
        }
        return "HTTP code: " + code.getOrElse("unknown");
    }
}
