/*
 * Exercises the diagnostics path against a local HTTP server started by WebStandIn on a free port
 * (port 0) with a temporary directory. CloudflareEdgeProbe's result is checked on success, on an
 * error status and with the server gone. CloudflareDiagnosticsPusher's upload is checked against
 * the stored report and for a failed send. DiagnosticsBundleExporter's zip is checked for its
 * name, its entries and the rule that it never overwrites an earlier bundle.
 */
package xyz.torravia.multi.telemetry;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.*;
import java.nio.file.*;
import java.time.ZoneId;
import java.util.*;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import xyz.torravia.multi.control.*;
import xyz.torravia.multi.fleet.*;
import xyz.torravia.multi.link.UrlConnectionLinkHttp;
import xyz.torravia.multi.telemetry.CloudflareEdgeProbe.ProbeResult;
import xyz.torravia.web.WebStandIn;

class DiagnosticsTest {
    @TempDir Path dir;
    /**
     * A single event reused as the payload in every test, compared later through toLine.
     */
    FleetEvent event = new FleetEvent("e1", 1, FleetEvent.Kind.UI, "ui.x", "INFO", "OK", 0,
            CommandOrigin.USER, "t1", "s1", null, 3, "", Map.of("k", "v"));
    /**
     * A failed probe with error "down", attached to uploads and exports.
     */
    ProbeResult probe = new ProbeResult(null, null, null, null, "down", 5);

    @Test
    void probeParsesTraceAndReportsFailures() throws Exception {
        var web = WebStandIn.start(0, dir, false, "op");
        String base = "http://127.0.0.1:" + web.getAddress().getPort();
        assertEquals(new ProbeResult("LOCAL", "off", "off", "HTTP/1.1", null, 4),
                CloudflareEdgeProbe.probe(base, 1000, 4));
        // An error status comes back as the error text, not as an exception.
        assertEquals("HTTP 404", CloudflareEdgeProbe.probe(base + "/x", 1000, 4).error());
        web.stop(0);
        // With the server stopped the probe still returns a result, now carrying an error.
        assertNotNull(CloudflareEdgeProbe.probe(base, 1000, 4).error());
    }

    @Test
    void pushFallsBackToEdgeAndFailsCleanly() throws Exception {
        var web = WebStandIn.start(0, dir, true, "op");
        String base = "http://127.0.0.1:" + web.getAddress().getPort();
        var http = new UrlConnectionLinkHttp(1000, 1000);
        var sent = CloudflareDiagnosticsPusher.push(http, base, "k", List.of(event), List.of("tail"), probe, "t1", 7);
        // Against this server start the push reports success by way of the edge fallback.
        assertTrue(sent.ok() && sent.edgeFallback());
        assertEquals("LOCAL", sent.cfColo());
        byte[] stored = Files.readAllBytes(dir.resolve(sent.reportId() + ".json"));
        // The stored file is named by the report id, and its size matches the payload size the
        // push reports.
        assertEquals(stored.length, sent.payloadBytes());
        var report = JsonParser.parseString(new String(stored)).getAsJsonObject();
        // The report's events are exactly the JSON that toLine writes, compared as parsed trees.
        assertEquals(JsonParser.parseString(FleetEventLog.toLine(event)), report.getAsJsonArray("events").get(0));
        assertEquals("tail", report.getAsJsonArray("runLogTail").get(0).getAsString());
        web.stop(0);
        var failed = CloudflareDiagnosticsPusher.push(http, base, null, List.of(event), List.of(), probe, "t1", 8);
        // With the server gone and no key, the push reports failure with status 0, meaning no HTTP
        // answer came back.
        assertFalse(failed.ok() || failed.httpStatus() != 0);
    }

    @Test
    void exportZipsAllPartsWithoutOverwriting() throws Exception {
        var log = new FleetEventLog();
        log.append(event);
        var pools = new FleetTopologySnapshot(List.of(new FleetPool("p1", List.of(new PoolSlot(1, "acc1")))));
        var snaps = List.of(new SessionTelemetrySnapshot(1, LoginState.IN_GAME, "Hero", 1, 1, 1, 1, 1, 1, 1, 1,
                null, null, 0, 0, 0, 0));
        // A clock fixed at 0 in UTC gives the epoch-based name on the next line.
        Path a = DiagnosticsBundleExporter.export(dir, log, pools, snaps, () -> 0, ZoneId.of("UTC"), probe);
        assertEquals(dir.resolve("diagnostics/nso-diagnostics-19700101-000000.zip"), a);
        // A second export in the same second gets a new path instead of replacing the first.
        assertNotEquals(a, DiagnosticsBundleExporter.export(dir, log, pools, snaps, () -> 0, ZoneId.of("UTC"), probe));
        try (var zip = new ZipFile(a.toFile())) {
            assertEquals(FleetEventLog.toLine(event) + "\n", read(zip, "events.ndjson"));
            assertTrue(read(zip, "topology.json").contains("{\"slot\":1,\"account\":\"acc1\"}"));
            assertTrue(read(zip, "telemetry.ndjson").contains("\"characterName\":\"Hero\""));
            assertTrue(read(zip, "probe.json").contains("\"error\":\"down\""));
        }
    }

    private static String read(ZipFile zip, String name) throws Exception {
        // Decodes with the platform's default charset. The text checked here is all ASCII.
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes());
    }
}
