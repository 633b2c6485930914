/*
 * Declares a nested callback interface whose single method signals completion without arguments or
 * result.
 */
package com.calravik.retail.android.internal.background;

public interface MatchRunCallbacks {
    interface Callback {
        void onComplete();
    }
}
