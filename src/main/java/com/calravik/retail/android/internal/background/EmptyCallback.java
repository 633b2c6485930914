/*
 * Match-run callback that takes a controller, keeps nothing and does nothing on completion.
 */
package com.calravik.retail.android.internal.background;

public class EmptyCallback implements MatchRunCallbacks.Callback {

    public EmptyCallback(BackgroundController manager) {
    }

    @Override
    public void onComplete() {
    }
}
