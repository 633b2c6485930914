/*
 * Contract for turning a response stream into a typed body, used by
 * UrlConnectionHttpClient.execute.
 */
package com.calravik.retail.android.internal.http;

import java.io.IOException;
import java.io.InputStream;

public interface ResponseParser<T> {
	int DEFAULT_VALUE = createDefaultValue();

	T parse(InputStream is) throws IOException;

	static int createDefaultValue() {
		return 0;
	}
}
