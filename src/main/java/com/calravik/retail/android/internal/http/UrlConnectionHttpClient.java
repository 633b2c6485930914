/*
 * Executes HttpRequests over HttpURLConnection and reports each one as an HttpResult holding
 * either a response or an exception. execute does the blocking work. It opens the connection, sets
 * fixed timeouts and headers, adds Basic auth and a JSON body, and reads 2xx bodies through the
 * given parser. Any other status or failure becomes an exception. The async methods hand execute
 * or executeString to AsyncRunner and route the result to a ResponseCallback. When monitoring is
 * enabled in the shared GeofenceStore, an HTTP metric keyed by the request is started before the
 * call, and each of the four stop calls comes after it.
 */
package com.calravik.retail.android.internal.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.calravik.retail.android.internal.async.AsyncRunner;
import com.calravik.retail.android.internal.exceptions.HttpException;
import com.calravik.retail.android.internal.services.GeofenceStore;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * HttpClient implementation based on UrlConnection
 */
public final class UrlConnectionHttpClient implements HttpClient {
	/**
	 * Used by buildUserAgent to look up the host app's package name and version.
	 */
	public final Context context;
    /**
     * Holds the monitoring switch and the map from request to HttpMetric that execute fills and
     * later stops.
     */
    public final GeofenceStore metrics;

    public UrlConnectionHttpClient(Context context, int connectTimeoutMs, int readTimeoutMs, String userAgentPackageName, String userAgentPackageVersion, GeofenceStore metrics) {
        this.context = context;
        this.metrics = metrics;
    }

	/**
	 * Outcome of one execute call: on success the response is set and the exception is empty; on
	 * failure the exception must be present, and every failure path in execute leaves the response
	 * empty.
	 */
	public static class HttpResult<T> {
		public final boolean success;
		public final Option<HttpResponse<T>> response;
		public final Option<Exception> exception;

		public HttpResult(boolean success, Option<HttpResponse<T>> response, Option<Exception> exception) {
            // Enforced so that callbacks can always call exception.get() on a failure.
            if (!success && exception.isEmpty()) {
                throw new IllegalArgumentException("Exception must be set on failure");
            }

			this.success = success;
			this.response = response;
			this.exception = exception;
		}
	}

	public final <T> HttpResult<T> execute(HttpRequest request, ResponseParser<T> parser) {
        // Performance monitoring is best effort; failures are ignored
        try {
            if (metrics.enabled) {
                // Started before the connection opens, so the metric covers connecting, uploading
                // and reading; it is stored under the request so the stop calls below can find it.
                HttpMetric httpMetric = FirebasePerformance.getInstance().newHttpMetric(request.uri.toURL(), request.method.name());
                httpMetric.start();
                metrics.httpMetrics.put(request, httpMetric);
            }
        } catch (Exception e) {
        }

		HttpURLConnection connection;
		try {
			connection = (HttpURLConnection) request.uri.toURL().openConnection();
		} catch (IOException e) {
            // Every return path stops the metric: here and in the catch with no response, after a
            // 2xx with the response, and after other codes with the code and exception.
            metrics.stopHttpMetric(request, None.getInstance());
			return new HttpResult<>(false, None.<HttpResponse<T>>getInstance(), new Some<Exception>(e));
		}

		try {
			// All request settings must come before getOutputStream or getResponseCode, which
			// connect the socket; after that, HttpURLConnection rejects changes.
			connection.setRequestMethod(request.method.toString());
			connection.setReadTimeout(20000);
			connection.setConnectTimeout(10000);

			connection.setRequestProperty("user-agent", buildUserAgent());
			connection.setRequestProperty("x-plot-version", "3.16.0");

			try {
				// Disable keep-alive; failing to set this header is ignored
				connection.setRequestProperty("connection", "close");
			} catch (Exception ignored) {
			}

			// Add custom headers
			for (Map.Entry<String, String> entry : request.headers.entrySet()) {
				// Custom headers are set after the defaults, so a header with the same name
				// replaces user-agent or connection; Authorization and Content-type are set later
				// and override custom values.
				connection.setRequestProperty(entry.getKey(), entry.getValue());
			}

			// Add basic auth if specified
			if (!request.credentials.isEmpty()) {
				HttpRequest.Credentials creds = request.credentials.get();
				String credentials = creds.username + ":" + creds.password;
				// NO_WRAP keeps the encoded value on one line, because a line break would corrupt
				// the header.
				String encoded = Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP);
				connection.setRequestProperty("Authorization", "Basic " + encoded);
			}

			// Add request body if request has one.
			if (!request.body.isEmpty()) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-type", "application/json");
				byte[] body = request.body.get().getBytes("UTF-8");
				// Declares the exact length in UTF-8 bytes, not characters, so the body is
				// streamed with a Content-Length header instead of being buffered.
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream os = connection.getOutputStream();
				os.write(body);
			}

			// Sends the request and blocks until the status line arrives, limited by the timeouts
			// above.
			int code = connection.getResponseCode();

			Map<String, List<String>> headerFields = connection.getHeaderFields();

			// Only codes 200 to 299 read the input stream; 304 or 404, for example, take the error
			// branch, where getErrorStream may return null.
			if (code < 300 && code >= 200) {
				InputStream is = connection.getInputStream();

				HttpResponse<T> response = new HttpResponse<>(code, parser.parse(is), headerFields);
                metrics.stopHttpMetric(request, new Some<>(response));
				return new HttpResult<>(true, new Some<>(response), None.<Exception>getInstance());
			} else {
				InputStream is = connection.getErrorStream();

				// Read the error body, if there is one
				String result = "";

				String plotMessageCode = connection.getHeaderField("X-Plot-ErrorCode");
				String plotMessage = connection.getHeaderField("X-Plot-ErrorMessage");

				String exceptionMessage;
				if (plotMessageCode != null && plotMessage != null) {
					// With both headers present, code 42 and message "bad key" give "Plot error:
					// 42 - bad key"; if either header is missing, a 404 gives "HTTP code: 404".
					exceptionMessage = "Plot error: " + plotMessageCode + " - " + plotMessage;
				} else {
					exceptionMessage = "HTTP code: " + connection.getResponseCode();
				}

				if (is != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] byteChunk = new byte[1024];
					int n;
					while ((n = is.read(byteChunk)) >= 0) {
						baos.write(byteChunk, 0, n);
					}
					result = baos.toString("UTF-8");
					is.close();
				}

				// Keep at most the first 1024 characters of the error body in the exception
				if (result.length() > 1024) {
					// A 3000-character body keeps its characters 0 to 1023.
					result = result.substring(0, 1024);
				}

				HttpException exception = new HttpException(exceptionMessage + "\n" + result);
                metrics.stopHttpMetricWithError(request, code, exception);
                return new HttpResult<>(false, None.<HttpResponse<T>>getInstance(), new Some<Exception>(exception));
			}
		} catch (Exception e) {
            // Any I/O or parser failure after the connection opens, timeouts included, ends here
            // with no response.
            metrics.stopHttpMetric(request, None.getInstance());
			return new HttpResult<>(false, None.<HttpResponse<T>>getInstance(), new Some<Exception>(e));
		} finally {
			// Runs on every return path, so the connection is released even after an exception.
			connection.disconnect();
		}
	}

    @Override
    public <T> void executeAsync(final HttpRequest request, final ResponseCallback<T> callback, final ResponseParser<T> parser) {
        // AsyncRunner runs execute and passes its HttpResult to the second lambda: on success the
        // response is unwrapped for onResponse, and on failure the empty response and the
        // exception go to onError.
        AsyncRunner.run(null, () -> execute(request, parser), result -> {
            if (result.success) {
                callback.onResponse(result.response.get());
            } else {
                callback.onError(result.response, result.exception);
            }
        });
    }

	@Override
	public void executeAsyncString(final HttpRequest request, final StringResponseCallback callback) {
		// The same routing, with executeString supplying StringHttpResponse objects.
		AsyncRunner.run(null, () -> executeString(request), result -> {
			if (result.success) {
				callback.onResponse(result.response.get());
			} else {
				callback.onError(result.response, result.exception);
			}
		});
	}

    /**
     * Example result: "CalraVik/3.16.0 PlotAndroid/33 (com.example.app; 1.2.0; 42)".
     */
    public final String buildUserAgent() {
        // Keeps only letters, digits and dots in the product token.
        String productName = "CalraVik/" + "3.16.0".replaceAll("[^A-Za-z0-9.]", "");

        int androidSdkVersion = Build.VERSION.SDK_INT;
        String platformName = "PlotAndroid/" + androidSdkVersion;

        String packageName = null;
        String versionName = null;
        String versionCode = "-1";

        try {
            packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
            // API 28 added getLongVersionCode, which returns the full 64-bit code; older devices
            // read the int field instead.
            if (androidSdkVersion >= 28) {
                versionCode = Long.toString(packageInfo.getLongVersionCode());
            } else {
                versionCode = Integer.toString(packageInfo.versionCode);
            }
        } catch (Exception e) {
            // Missing metadata falls back to the defaults above
        }

        String safePackageName = packageName == null ? "unknown" : packageName;
        // Removes characters other than letters, digits, hyphens and dots, so "1.2.0 (beta)"
        // becomes "1.2.0beta".
        String safeVersionName = (versionName == null ? "unknown" : versionName).replaceAll("[^A-Za-z0-9\\-.]", "");

        String otherComponent = safePackageName + "; " + safeVersionName + "; " + versionCode;
        String systemComponentValue = platformName + " (" + otherComponent + ")";

        return productName + " " + systemComponentValue;
    }

	private HttpResult<String> executeString(HttpRequest request) {
		int defaultValue = ResponseParser.DEFAULT_VALUE;
		// Runs the shared execute with StringParser, then rewraps any response as a
		// StringHttpResponse; the success flag and exception pass through unchanged.
		HttpResult<String> httpResult = execute(request, StringParser.INSTANCE);
		Option<HttpResponse<String>> response;
		if (httpResult.response.isEmpty()) {
			response = None.getInstance();
		} else {
			HttpResponse<String> stringResponse = httpResult.response.get();
			response = new Some<HttpResponse<String>>(new StringHttpResponse(stringResponse.code, stringResponse.body, stringResponse.headers));
		}
		return new HttpResult<>(httpResult.success, response, httpResult.exception);
	}
}
