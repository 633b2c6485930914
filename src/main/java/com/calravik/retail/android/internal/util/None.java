/*
 * Empty Option, kept as one shared instance for every type parameter. get throws
 * IndexOutOfBoundsException, while getOrElse and orElse hand back the supplied fallback.
 */
package com.calravik.retail.android.internal.util;

public final class None<T> implements Option<T> {

    private static final None<?> INSTANCE = new None<>();

    private None() {
        // Singleton constructor
    }

    public static <T> None<T> getInstance() {
        // The unchecked cast is harmless because None holds no value of T.
        return (None<T>) INSTANCE;
    }

    @Override
    public T get() {
        throw new IndexOutOfBoundsException("Option is empty");
    }

    @Override
    public T getOrElse(T defaultValue) {
        return defaultValue;
    }

    @Override
    public Option<T> orElse(Option<T> defaultValue) {
        return defaultValue;
    }

    @Override
    public boolean isDefined() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean equals(Object other) {
        // Any two Nones are equal whatever their type parameter, which matches the constant hash
        // code.
        return other != null && other.getClass().equals(None.class);
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "None";
    }
}
