package com.calravik.retail.android.internal.services;

import android.content.Context;
import android.util.Base64;

import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.schema.DataUpdateResponse;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.nio.ByteBuffer;

/**
 * Reads a push message's plot_v2 entry: a quick data update, the same FlatBuffers answer as a data
 * update's reply, in Base64 since push data are strings.
 */
public final class PushMessageParser {
    private PushMessageParser() {
    }

    /** None when there is no message or it can't be read; the push is then dropped. */
    public static Option<DataUpdateResponse> parse(Context context, String message) {
        if (message == null || message.isEmpty()) {
            return None.getInstance();
        }
        try {
            DataUpdateResponse response = DataUpdateResponse.getRootAsDataUpdateResponse(
                    ByteBuffer.wrap(Base64.decode(message, Base64.DEFAULT)));
            // reads the areas once here, so that a damaged message is dropped now and not in the match run
            response.getGeohashCount();
            return new Some<>(response);
        } catch (RuntimeException e) {
            SdkLog.logError(context, "PushMessageParser", "Failed to read push message", e);
            return None.getInstance();
        }
    }
}
