package com.calravik.retail.android.internal.background;

/**
 * Marker interface.
 */
public interface TaskHook {
}
