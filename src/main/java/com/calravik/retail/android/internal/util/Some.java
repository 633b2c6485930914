/*
 * Option holding a value that passes Preconditions.checkNotNull at construction. get and getOrElse
 * return that value, and orElse returns this Some, so the fallbacks are ignored.
 */
package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.internal.common.Preconditions;

public final class Some<T> implements Option<T> {

    private final T value;

    public Some(T value) {
        Preconditions.checkNotNull(value);
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public T getOrElse(T defaultValue) {
        return value;
    }

    @Override
    public Option<T> orElse(Option<T> defaultValue) {
        return this;
    }

    @Override
    public boolean isDefined() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean equals(Object other) {
        // Equal only to another Some whose value is equal; e.g. new Some(5) equals new Some(5) but
        // never equals None.
        return other != null && other.getClass().equals(Some.class) && value.equals(((Some) other).get());
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return "Some{" + value + '}';
    }
}
