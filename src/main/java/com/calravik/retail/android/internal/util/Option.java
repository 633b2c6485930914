package com.calravik.retail.android.internal.util;

/**
 * A value that may be absent: Some holds one, None holds none.
 */
public interface Option<T> {
    T get();

    T getOrElse(T defaultValue);

    Option<T> orElse(Option<T> defaultValue);

    boolean isDefined();

    boolean isEmpty();
}
