/*
 * Reads an entire response stream into a UTF-8 string for executeString.
 */
package com.calravik.retail.android.internal.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringParser implements ResponseParser {
	public static final ResponseParser<String> INSTANCE = new StringParser();

	@Override
	public Object parse(InputStream is) throws IOException {
		if (is != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] bytes = new byte[1024];
			int n;
			// Bytes pile up until the end of the stream and are decoded only once, so multi-byte
			// characters split across 1024-byte reads stay intact.
			while ((n = is.read(bytes)) >= 0) {
				baos.write(bytes, 0, n);
			}
			String result = baos.toString("UTF-8");
			is.close();
			return result;
		} else {
			// A null stream yields an empty string.
			return "";
		}
	}
}
