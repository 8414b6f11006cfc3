/*
 * Builds one JSON diagnostics report from the trace id, the edge probe, the fleet events and the
 * run-log tail, and posts it to the web service. The edge path is tried only when the first
 * attempt fails. The outcome is a PushResult with the status, report id, the cf-ray header and its
 * colo suffix, whether the fallback was used, the payload size and a banner line. Non-2xx replies
 * and IOExceptions are caught and lead to the next path or to a failed result.
 */
package xyz.torravia.multi.telemetry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import xyz.torravia.multi.control.FleetEvent;
import xyz.torravia.multi.fleet.FleetEventLog;
import xyz.torravia.multi.link.LinkHttp;

public final class CloudflareDiagnosticsPusher {
    /**
     * serializeNulls keeps null probe fields as keys. With HTML escaping off, characters such as <
     * and = stay as written.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    // The web service first, then the edge path when the service cannot take the report.
    private static final String[] PATHS = {"/api/diagnostics", "/cdn-cgi/diagnostics"};

    public record PushResult(boolean ok, int httpStatus, String reportId, String cfRay, String cfColo,
                             boolean edgeFallback, int payloadBytes, String clipboardText, String summaryBanner) { }

    public static PushResult push(LinkHttp http, String webBase, String bearer, List<FleetEvent> events,
                                  List<String> runLogTail, CloudflareEdgeProbe.ProbeResult probe, String traceId,
                                  long nowMs) {
        JsonObject report = new JsonObject();
        report.addProperty("traceId", traceId);
        report.addProperty("atMs", nowMs);
        report.add("probe", GSON.toJsonTree(probe));
        JsonArray lines = new JsonArray();
        // Each event line is parsed back into JSON, so events nest as objects rather than quoted
        // strings.
        for (FleetEvent e : events) lines.add(JsonParser.parseString(FleetEventLog.toLine(e)));
        report.add("events", lines);
        report.add("runLogTail", GSON.toJsonTree(runLogTail));
        String body = GSON.toJson(report);
        // The size is counted in UTF-8 bytes as sent, not as String length.
        int bytes = body.getBytes(StandardCharsets.UTF_8).length;
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // Without a bearer token, no Authorization header is sent.
        if (bearer != null) headers.put("Authorization", "Bearer " + bearer);

        LinkHttp.Response r = null;
        String failure = null;
        int i = 0;
        // On a 2xx reply, i is left at the index of the path that answered. It reaches
        // PATHS.length only if every path failed.
        for (; i < PATHS.length; i++) {
            try {
                r = http.post(webBase + PATHS[i], headers, body);
                if (r.status() / 100 == 2) break;
                failure = "HTTP " + r.status();
            } catch (IOException e) {
                // r is cleared so that, when the last attempt threw, the failed result reports
                // status 0 even if an earlier attempt got an HTTP status.
                r = null;
                failure = e.getClass().getSimpleName();
            }
        }
        if (i == PATHS.length) {
            // The failure banner names only the last attempt's failure, for example "HTTP 503" or
            // the exception's simple class name.
            return new PushResult(false, r == null ? 0 : r.status(), null, null, null, true, bytes, null,
                    "PUSH FAILED · " + failure);
        }
        // reportId is null when the JSON body has no such key.
        String reportId = (String) GSON.fromJson(r.body(), Map.class).get("reportId");
        String ray = r.headers().get("cf-ray");
        // The colo is the text after the last '-': "abc123-XYZ" gives "XYZ". It is null when the
        // header or the dash is missing.
        String colo = ray == null || ray.indexOf('-') < 0 ? null : ray.substring(ray.lastIndexOf('-') + 1);
        // The report id doubles as the clipboard text; edgeFallback is true when the second path
        // answered.
        return new PushResult(true, r.status(), reportId, ray, colo, i > 0, bytes, reportId,
                (i > 0 ? "SENT VIA EDGE FALLBACK" : "SENT") + " · report " + reportId + " · ray " + (ray != null ? ray : "—"));
    }
}
