/*
 * Holds one HTTP call: its URI, method, extra headers, optional JSON body and optional Basic
 * credentials. EventUploader builds it and UrlConnectionHttpClient executes it. Value-based equals
 * and hashCode let a request act as the key under which the client stores its performance metric.
 */
package com.calravik.retail.android.internal.http;

import com.calravik.retail.android.internal.util.Option;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

public final class HttpRequest {
	public enum Method {
		GET, POST, PUT, DELETE
	}

	public final URI uri;
	public final Method method;
	public final Map<String, String> headers;
	public final Option<String> body;
	/**
	 * None means the client sends no Authorization header.
	 */
	public final Option<Credentials> credentials;

	public HttpRequest(URI uri, Method method, Option<Credentials> credentials, Map<String, String> headers, Option<String> body) {
		this.uri = uri;
		this.method = method;
		this.headers = headers;
		this.body = body;
		this.credentials = credentials;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		HttpRequest that = (HttpRequest) o;
		// Compares fields in a null-tolerant way; method is an enum, so comparing by identity is
		// enough.
		if (body != null ? !body.equals(that.body) : that.body != null) return false;
		if (credentials != null ? !credentials.equals(that.credentials) : that.credentials != null) return false;
		if (headers != null ? !headers.equals(that.headers) : that.headers != null) return false;
		if (method != that.method) return false;
		if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Combines the same five fields as equals, using the usual multiplier of 31, so equal
		// requests always produce equal hashes.
		int result = uri != null ? uri.hashCode() : 0;
		result = 31 * result + (method != null ? method.hashCode() : 0);
		result = 31 * result + (headers != null ? headers.hashCode() : 0);
		result = 31 * result + (body != null ? body.hashCode() : 0);
		result = 31 * result + (credentials != null ? credentials.hashCode() : 0);
		return result;
	}

	/**
	 * Username and password for Basic auth, of which the password must be non-null. The client
	 * joins them as username:password, so an empty username with password k becomes ":k", which
	 * encodes as Oms=.
	 */
	public static class Credentials {
		public final String username;
		public final String password;

		public Credentials(String username, String password) {
			Objects.requireNonNull(password, "password");
			this.username = username;
			this.password = password;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Credentials that = (Credentials) o;
			if (!password.equals(that.password)) return false;
			if (!username.equals(that.username)) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = username.hashCode();
			result = 31 * result + password.hashCode();
			return result;
		}
	}
}
