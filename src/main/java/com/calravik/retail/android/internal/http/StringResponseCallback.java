/*
 * Callback type for string bodies, used by executeAsyncString and sendEvents.
 */
package com.calravik.retail.android.internal.http;

public interface StringResponseCallback extends ResponseCallback<String> {
}
