/*
 * Wraps a possibly null value as an Option: null becomes None.getInstance() and anything else a
 * new Some; fromNullable makes the same call.
 */
package com.calravik.retail.android.internal.common;

import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

/**
 * Makes an Option from a value that may be null.
 */
public final class OptionFactory {
    private OptionFactory() {
    }

    public static <T> Option<T> ofNullable(T value) {
        return value == null ? None.<T>getInstance() : new Some<>(value);
    }

    public static <T> Option<T> fromNullable(T value) {
        return ofNullable(value);
    }
}
