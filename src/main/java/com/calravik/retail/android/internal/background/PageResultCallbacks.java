/*
 * Holds ResultCallback, which reports a completed flag together with an optional trigger.
 */
package com.calravik.retail.android.internal.background;

import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.util.Option;

public interface PageResultCallbacks {

    interface ResultCallback {
        void onResult(final boolean completed, final Option<Trigger> responseOption);
    }
}
