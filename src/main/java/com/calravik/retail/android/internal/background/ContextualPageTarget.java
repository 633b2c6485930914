/*
 * Empty interface declaring no methods; ContextualPageService implements it.
 */
package com.calravik.retail.android.internal.background;

public interface ContextualPageTarget {
}
