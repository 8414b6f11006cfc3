/*
 * Performs one blocking HTTP exchange per call. GET and POST both use send, which applies timeouts
 * and headers, writes a POST body if there is one, then reads status, headers and body into a
 * Response before disconnecting.
 */
package xyz.torravia.multi.link;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** {@link LinkHttp} over {@link HttpURLConnection}, UTF-8 bodies. */
public final class UrlConnectionLinkHttp implements LinkHttp {
    /**
     * Both values are milliseconds, as HttpURLConnection takes them; 0 means no time limit.
     */
    private final int connectMs;
    private final int readMs;

    public UrlConnectionLinkHttp(int connectMs, int readMs) {
        this.connectMs = connectMs;
        this.readMs = readMs;
    }

    @Override
    public Response get(String url, Map<String, String> headers) throws IOException {
        // A null body is what makes send leave the method as GET.
        return send(url, headers, null);
    }

    @Override
    public Response post(String url, Map<String, String> headers, String body) throws IOException {
        return send(url, headers, body);
    }

    private Response send(String url, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(connectMs);
            c.setReadTimeout(readMs);
            headers.forEach(c::setRequestProperty);
            // Without a body the connection keeps its default GET method and writes nothing.
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(UTF_8));
                }
            }
            // Reading the response code sends the request and waits for the reply, so the header
            // reads below see the server's answer.
            int status = c.getResponseCode();
            // By index, so a repeated name keeps its first value; the status line has no name.
            Map<String, String> names = new HashMap<>();
            // The loop stops at the first index that has no field.
            for (int i = 0; c.getHeaderField(i) != null; i++) {
                String name = c.getHeaderFieldKey(i);
                if (name != null) names.putIfAbsent(name.toLowerCase(Locale.ROOT), c.getHeaderField(i));
            }
            // Statuses of 400 and above are read from the error stream. That stream can be null
            // when the reply has no body, which yields an empty string.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            return new Response(status, names, in == null ? "" : new String(in.readAllBytes(), UTF_8));
        } finally {
            // disconnect in finally frees the connection even when a read throws; by then the
            // Response already holds the whole body.
            c.disconnect();
        }
    }
}
