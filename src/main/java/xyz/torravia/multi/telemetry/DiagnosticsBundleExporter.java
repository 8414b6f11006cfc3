/*
 * Writes one zip of diagnostics into the data directory's diagnostics folder, named after the
 * clock's time in the given zone, and returns its path. The zip holds the event log as NDJSON, the
 * fleet topology cut down to pool ids with the slot and account of each seat, one telemetry
 * snapshot per line, and the edge probe as JSON.
 */
package xyz.torravia.multi.telemetry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import xyz.torravia.multi.control.FleetEvent;
import xyz.torravia.multi.control.SessionTelemetrySnapshot;
import xyz.torravia.multi.fleet.FleetEventLog;
import xyz.torravia.multi.fleet.FleetTopologySnapshot;

public final class DiagnosticsBundleExporter {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /**
     * Formats in whatever zone export is given, so two exports in the same second share a base
     * name.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /**
     * Only the slot and account id of each seat leave the topology.
     */
    private record Seat(int slot, String account) { }

    private record Pool(String id, List<Seat> seats) { }

    public static Path export(Path dataDir, FleetEventLog log, FleetTopologySnapshot topology,
                              List<SessionTelemetrySnapshot> telemetry, LongSupplier clock, ZoneId zone,
                              CloudflareEdgeProbe.ProbeResult probe) throws IOException {
        // createDirectories does nothing when the folder already exists.
        Path dir = Files.createDirectories(dataDir.resolve("diagnostics"));
        String name = "nso-diagnostics-" + STAMP.withZone(zone).format(Instant.ofEpochMilli(clock.getAsLong()));
        Path zip = dir.resolve(name + ".zip");
        // A second export within the same second gets a numbered name instead of replacing the first.
        for (int n = 2; Files.exists(zip); n++) zip = dir.resolve(name + "-" + n + ".zip");
        StringBuilder events = new StringBuilder();
        // Writes one line per event, each followed by a newline.
        for (FleetEvent e : log.read(0, Integer.MAX_VALUE)) events.append(FleetEventLog.toLine(e)).append('\n');
        StringBuilder lines = new StringBuilder();
        for (SessionTelemetrySnapshot s : telemetry) lines.append(GSON.toJson(s)).append('\n');
        List<Pool> pools = topology.pools().stream().map(p -> new Pool(p.id(),
                p.slots().stream().map(s -> new Seat(s.slot(), s.accountId())).toList())).toList();
        // CREATE_NEW throws FileAlreadyExistsException, an IOException, rather than overwrite a
        // file that appeared after the name check. Closing the stream writes the zip's central
        // directory.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip, StandardOpenOption.CREATE_NEW))) {
            entry(out, "events.ndjson", events.toString());
            entry(out, "topology.json", GSON.toJson(Map.of("pools", pools)));
            entry(out, "telemetry.ndjson", lines.toString());
            // With serializeNulls, a failed probe still lists every field, with error set.
            entry(out, "probe.json", GSON.toJson(probe));
        }
        return zip;
    }

    private static void entry(ZipOutputStream out, String name, String text) throws IOException {
        // Each entry is UTF-8 text and is closed before the next one starts.
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }
}
