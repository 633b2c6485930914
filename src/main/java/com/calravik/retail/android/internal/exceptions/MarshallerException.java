package com.calravik.retail.android.internal.exceptions;

import org.json.JSONException;

/**
 * A request body that could not be written as JSON. Unchecked: the senders don't report it to
 * their listeners.
 */
public class MarshallerException extends RuntimeException {
    public MarshallerException(JSONException cause) {
        super(cause);
    }
}
