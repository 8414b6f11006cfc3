/*
 * Fetches the edge trace page once and reads its key=value lines into a ProbeResult with colo,
 * warp, tls and http. Any failure goes into the error field instead of being thrown.
 */
package xyz.torravia.multi.telemetry;

import java.util.HashMap;
import java.util.Map;
import xyz.torravia.multi.link.LinkHttp;
import xyz.torravia.multi.link.UrlConnectionLinkHttp;

public final class CloudflareEdgeProbe {
    /** A field is null when the edge did not say; {@code error} is null when the probe answered. */
    public record ProbeResult(String colo, String warp, String tls, String http, String error, long atMs) { }

    public static ProbeResult probe(String webBase, int timeoutMs, long nowMs) {
        try {
            // Each probe uses a fresh client with the same limit for connecting and for reading,
            // and sends no headers.
            LinkHttp.Response r = new UrlConnectionLinkHttp(timeoutMs, timeoutMs).get(webBase + "/cdn-cgi/trace", Map.of());
            // A non-2xx reply leaves every edge field null and puts "HTTP " plus the status in
            // error.
            if (r.status() / 100 != 2) return new ProbeResult(null, null, null, null, "HTTP " + r.status(), nowMs);
            Map<String, String> kv = new HashMap<>();
            for (String line : r.body().split("\n")) {
                // Only lines with a key before the first '=' count. The value keeps any later '='
                // and is trimmed, which also drops a trailing carriage return. A repeated key
                // keeps its last value.
                int eq = line.indexOf('=');
                if (eq > 0) kv.put(line.substring(0, eq), line.substring(eq + 1).trim());
            }
            return new ProbeResult(kv.get("colo"), kv.get("warp"), kv.get("tls"), kv.get("http"), null, nowMs);
        } catch (Exception e) {
            // The probe only annotates diagnostics, so any failure is reported, never thrown.
            return new ProbeResult(null, null, null, null, e.toString(), nowMs);
        }
    }
}
