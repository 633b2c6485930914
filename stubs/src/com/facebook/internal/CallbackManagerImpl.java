package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's CallbackManagerImpl: callbacks by request code.
 */
public final class CallbackManagerImpl implements CallbackManager {
    /** Handles one activity result. */
    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    /** Request codes of the SDK's activities, as offsets from a fixed base. */
    public enum RequestCodeOffset {
        Login(0);

        private static final int BASE = 0xface;
        private final int offset;

        RequestCodeOffset(int offset) {
            this.offset = offset;
        }

        public int toRequestCode() {
            return BASE + offset;
        }
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
