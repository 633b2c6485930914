/*
 * Empty interface declaring no methods, usable only as a type.
 */
package com.calravik.retail.android.internal.background;

public interface ContextualPageObserver {
}
