/*
 * String-typed HttpResponse that executeString rebuilds from a generic response, keeping its code,
 * body and headers.
 */
package com.calravik.retail.android.internal.http;

import java.util.List;
import java.util.Map;

public final class StringHttpResponse extends HttpResponse<String> {
	public StringHttpResponse(int code, String body, Map<String, List<String>> headers) {
        super(code, body, headers);
	}
}
