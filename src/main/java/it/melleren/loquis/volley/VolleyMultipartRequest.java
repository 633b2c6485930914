/*
 * Builds a whole multipart body in memory: getBody writes each text field and each file as a part
 * that opens with the boundary line, then one closing boundary. getBodyContentType puts that same
 * boundary in the header so the server can split the parts. The response is passed through
 * unparsed, with its cache headers, and deliverResponse hands it to the listener.
 */
package it.melleren.loquis.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A Volley request whose body is multipart/form-data: the text fields come from getParams() and
 * the file parts from getByteData(), both overridden by the caller. The raw NetworkResponse is
 * handed to the listener, which parses the JSON envelope itself.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    /**
     * Multipart framing: each part starts with "--" plus the boundary plus CRLF, and the body ends
     * with "--" plus the boundary plus "--".
     */
    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";

    // Unique per request so it can't collide with the content of an earlier upload.
    private final String boundary = "volley-" + System.currentTimeMillis();
    /**
     * deliverResponse calls this without a null check, so a listener must be passed.
     */
    private final Response.Listener<NetworkResponse> listener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * File parts keyed by form field name. None by default.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        return null;
    }

    @Override
    public String getBodyContentType() {
        // Must be the same boundary field that getBody writes, or the server cannot find the
        // parts.
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Volley's getParams returns null unless overridden; null simply means no text parts.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    writeText(bos, entry.getKey(), entry.getValue());
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    writeFile(bos, entry.getKey(), entry.getValue());
                }
            }
            // Closing delimiter: with boundary "volley-123", the body ends with "--volley-123--"
            // and CRLF.
            write(bos, TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
        } catch (IOException e) {
            return null;
        }
        return bos.toByteArray();
    }

    private void writeText(ByteArrayOutputStream bos, String name, String value) throws IOException {
        write(bos, TWO_HYPHENS + boundary + LINE_END);
        // For name "title" and value "Hi", the part is the boundary line, this disposition line,
        // the text/plain line, an empty line, then "Hi" and CRLF.
        write(bos, "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END);
        write(bos, "Content-Type: text/plain; charset=UTF-8" + LINE_END);
        write(bos, LINE_END);
        // A null value is sent as an empty field rather than the text "null".
        write(bos, (value == null ? "" : value) + LINE_END);
    }

    private void writeFile(ByteArrayOutputStream bos, String name, DataPart part) throws IOException {
        write(bos, TWO_HYPHENS + boundary + LINE_END);
        // A null file name becomes filename="", so the part still carries a filename attribute.
        String fileName = part.getFileName() == null ? "" : part.getFileName();
        write(bos, "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + LINE_END);
        // The Content-Type header is left out when the type is null or empty.
        if (part.getType() != null && part.getType().length() > 0)
            write(bos, "Content-Type: " + part.getType() + LINE_END);
        write(bos, LINE_END);
        // Null content gives a part with no bytes; the CRLF after it separates the bytes from the
        // next boundary.
        if (part.getContent() != null)
            bos.write(part.getContent());
        write(bos, LINE_END);
    }

    private static void write(ByteArrayOutputStream bos, String text) throws IOException {
        // Header text and field values are all encoded as UTF-8 bytes, matching the charset named
        // in the text parts.
        bos.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // Nothing is parsed here: status, headers and raw bytes reach the listener as they came.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }
}
