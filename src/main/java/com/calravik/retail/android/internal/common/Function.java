package com.calravik.retail.android.internal.common;

/**
 * A step that turns an A into an R, such as starting a location task on a client.
 */
public interface Function<A, R> {
    R apply(A argument);
}
