package com.huawei.hms.nearby;

import android.content.Context;

import com.huawei.hms.nearby.message.MessageEngine;
import com.huawei.hms.nearby.message.MessageOption;

/**
 * Stand-in for HMS Nearby Service's {@code Nearby} (HMS is not served): hands out the message
 * engine.
 */
public final class Nearby {
    private Nearby() {
    }

    public static MessageEngine getMessageEngine(Context context, MessageOption option) {
        return new MessageEngine(context);
    }
}
