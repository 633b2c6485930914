package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

/**
 * Stand-in for the Facebook SDK's CallbackManager: the host activity hands its activity results to
 * it, and it passes each to the callback registered for the request code.
 */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** Makes callback managers. */
    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
