package com.calravik.retail.android.internal.background;

/**
 * The update steps' view of the result callbacks; its ResultCallback is
 * PageResultCallbacks.ResultCallback.
 */
public interface UpdateResults extends PageResultCallbacks {
}
