/*
 * Sets up a run log with a marker line, a local web server on a free port named by nso.webBase,
 * and a one-slot control plane. It records one UI span and then passes a bare hit box to
 * TerminalLogStore. Once its executor drains, the report the server stored must contain both the
 * span and the marker. The event log must also hold a push event whose reportId matches the stored
 * file's name.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.time.ZoneId;
import java.util.concurrent.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import xyz.torravia.multi.control.*;
import xyz.torravia.multi.fleet.FleetControlPlane;
import xyz.torravia.multi.kernel.KernelPlatform;
import xyz.torravia.multi.link.DeviceLinkClientInfo;
import xyz.torravia.multi.telemetry.FleetTracer;
import xyz.torravia.multi.ui.fleet.widgets.FleetCanvas;
import xyz.torravia.web.WebStandIn;

class DiagnosticsPushTest {
    @Test
    void pushStoresReportAndTracesItsId(@TempDir Path dir) throws Exception {
        // The assertion on the marker's non-ASCII text checks that the text survives this console
        // setting.
        System.setProperty("sun.stdout.encoding", "windows-1258"); // a legacy Vietnamese console
        DesktopRunLog.start(dir.resolve("logs"), "classic", 1);
        DesktopRunLog.note("tail-mark phiên");
        // Port 0 lets the system pick a free port, which the next line reads back.
        var web = WebStandIn.start(0, dir.resolve("web"), false, "op");
        System.setProperty("nso.webBase", "http://127.0.0.1:" + web.getAddress().getPort());
        var plane = new FleetControlPlane(1, slot -> null, new KernelPlatform() {
            public Path rmsRoot(int s) { return dir; }
            public Runnable windowRaiser() { return () -> { }; }
            public void sessionEnded(int s) { }
        }, dir.resolve("rms"), null, DeviceLinkClientInfo.desktop("test", "0"), 8000000L, false);
        var tracer = new FleetTracer(plane.eventLog());
        tracer.span(FleetEvent.Kind.UI, "ui.before", CommandOrigin.USER, null).close();
        var ex = Executors.newSingleThreadScheduledExecutor();
        new TerminalLogStore(plane, tracer, ex, null, ZoneId.of("UTC")).handleHit(new FleetCanvas.HitBox(0, 0, 0, 0, 199, 0, null));
        // Shutdown followed by awaitTermination waits for the work queued by handleHit before the
        // server stops.
        ex.shutdown();
        assertTrue(ex.awaitTermination(30, TimeUnit.SECONDS));
        web.stop(0);
        Path file = Files.list(dir.resolve("web")).findFirst().orElseThrow();
        String report = Files.readString(file);
        assertTrue(report.contains("ui.before") && report.contains("tail-mark phiên"));
        // The stored file's name, minus .json, is taken as the report id.
        String id = file.getFileName().toString().replace(".json", "");
        assertTrue(plane.eventLog().read(0, 100).stream().anyMatch(e ->
                e.name().equals("ui.diagnostics.push_cloudflare") && id.equals(e.attrs().get("reportId"))));
        plane.close();
    }
}
