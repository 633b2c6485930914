package com.calravik.retail.android.internal.parsing;

import com.calravik.retail.android.internal.http.ResponseParser;
import com.calravik.retail.android.internal.schema.DataUpdateResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads a data update's reply body, a FlatBuffers answer, whole into memory; the response's
 * tables are then read in place.
 */
public final class ExecutionPolicy implements ResponseParser<DataUpdateResponse> {
    public static final ExecutionPolicy INSTANCE = new ExecutionPolicy();

    private ExecutionPolicy() {
    }

    @Override
    public DataUpdateResponse parse(InputStream is) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = is.read(chunk)) >= 0) {
            bytes.write(chunk, 0, n);
        }
        is.close();
        return DataUpdateResponse.getRootAsDataUpdateResponse(ByteBuffer.wrap(bytes.toByteArray()));
    }
}
