/*
 * Launches the real desktop host and checks its run log, log pruning, native crash reporting, the
 * debug auto-open list and the environment-based endpoint settings. Each check runs against a
 * temporary data directory set through system properties.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import jdk.jfr.Recording;
import jdk.jfr.consumer.RecordingFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.torravia.multi.endpoint.HostEndpointSettings;
import xyz.torravia.testing.GlWindow;

class HostStartTest {
    @TempDir
    Path data;

    @AfterEach
    void clearProperties() {
        // These properties steer the host in every later test, so clearing them returns each test
        // to the defaults.
        for (String p : List.of("nso.dataDir", "nso.env", "nso.webBase", "nso.debug.autoOpen")) System.clearProperty(p);
    }

    private static String read(Path file) throws Exception {
        // A null or missing file reads as empty, so polls and assertions can run before the log
        // exists.
        return file == null || !Files.exists(file) ? "" : Files.readString(file);
    }

    @Test
    void startWritesTheRunLogKeepsTenAndRecordsStageFrames() throws Exception {
        System.setProperty("nso.dataDir", data.toString());
        Path logs = Files.createDirectories(data.resolve("logs"));
        // Eleven older logs are seeded, more than are kept, so starting a run forces pruning down
        // to KEEP_LOGS.
        for (int i = 10; i < 21; i++) Files.writeString(logs.resolve("nso-20200101-0000" + i + ".log"), "old");
        Path jfr = data.resolve("run.jfr");
        Thread closer = new Thread(() -> {
            try {
                long end = System.currentTimeMillis() + 20_000;
                // Waits up to 20 seconds for the window to exist before asking it to close.
                while (!read(DesktopRunLog.currentLog()).contains("window created") && System.currentTimeMillis() < end) {
                    Thread.sleep(100);
                }
                Thread.sleep(2_000); // long enough for a stage frame sample
                // What the window's close button does: the listener decides, the app logs out and exits.
                Gdx.app.postRunnable(() ->
                        ((Lwjgl3Graphics) Gdx.graphics).getWindow().getWindowListener().closeRequested());
            } catch (Exception e) {
                // On any failure the app is told to exit, so main still returns and the test can
                // finish.
                Gdx.app.exit();
            }
        });
        // A daemon thread, so it never keeps the JVM alive after the launch ends.
        closer.setDaemon(true);
        try (Recording recording = new Recording()) {
            recording.enable("nso.StageFrame");
            recording.start();
            closer.start();
            // Returns only after the app exits, so the recording covers the whole run.
            DesktopLauncher.main(new String[0]);
            recording.stop();
            recording.dump(jfr);
        }
        String log = read(DesktopRunLog.currentLog());
        assertTrue(log.contains("NSO Classic Native") && log.contains("GL renderer=") && log.contains("window created"), log);
        assertTrue(log.contains("every session logged out"), log);
        assertEquals(DesktopRunLog.KEEP_LOGS, DesktopRunLog.listLogs(logs).size());
        // The oldest seeded log is the one that gets removed.
        assertFalse(Files.exists(logs.resolve("nso-20200101-000010.log")));
        assertTrue(RecordingFile.readAllEvents(jfr).stream()
                .anyMatch(e -> e.getEventType().getName().equals("nso.StageFrame")));
    }

    @Test
    void crashFileIsReportedOnceAndOnlyWhenItIsOurs() throws Exception {
        Path work = Files.createDirectories(data.resolve("work"));
        System.setProperty("user.dir", work.toString());
        // One crash file's command line names DesktopLauncher and the other's names a different
        // program; only the first may be reported.
        Files.writeString(work.resolve("hs_err_pid111.log"), "#\n# SIGSEGV (0xb) at pc=0x1\n# Problematic frame:\n"
                + "# C  [libgame.so+0x10]\n#\n\nCommand Line: DesktopLauncher\n");
        Files.writeString(work.resolve("hs_err_pid222.log"), "#\n# SIGBUS (0x7)\n#\n\nCommand Line: Other\n");
        Path logs = data.resolve("logs");
        String first = scanRun(logs);
        assertTrue(first.contains("hs_err_pid111.log") && first.contains("SIGSEGV") && first.contains("libgame.so"), first);
        // The crash report also points to the previous run's log.
        assertTrue(first.contains("previous run log"), first);
        assertFalse(first.contains("hs_err_pid222"), first);
        // A second launch must not report the same crash again.
        assertFalse(scanRun(logs).contains("native crash"));
    }

    /** One launch's log start and crash scan, as the launcher orders them; the scan gets two seconds. */
    private static String scanRun(Path logs) throws Exception {
        DesktopRunLog.start(logs, "classic", 1);
        NativeCrashScanner.startInBackground(DesktopRunLog.logDir(), DesktopRunLog.currentLog());
        Thread.sleep(2_000);
        return read(DesktopRunLog.currentLog());
    }

    @Test
    void autopilotOpensTheListedSlots() throws Exception {
        // The list includes 9, beyond this manager's four slots; the test requires only that 2 and
        // 3 open and 4 stays closed.
        System.setProperty("nso.debug.autoOpen", "2,9,3");
        DesktopSessionManager manager = new DesktopSessionManager(4, data.resolve("rms"));
        GlWindow.run(manager.buildInitialListener(), manager.initialWindowListener(), () ->
                GlWindow.waitUntil("slots 2 and 3", () -> manager.kernel().isOpen(2) && manager.kernel().isOpen(3), 10_000));
        assertFalse(manager.kernel().isOpen(4));
    }

    @Test
    void environmentSettingsTakeEffect() {
        Path home = Path.of("/home/op");
        assertEquals(home.resolve(".nso-classic"), HostEndpointSettings.current().resolveDataDir(home));
        // With nso.webBase cleared, the fallback passed in is returned unchanged.
        assertEquals("https://fallback", HostEndpointSettings.current().webBase("https://fallback"));
        System.setProperty("nso.env", "staging");
        System.setProperty("nso.webBase", "http://127.0.0.1:8787/");
        // Staging tags the window title, gives the data directory its own suffix, and drops the
        // trailing slash from the web base.
        assertTrue(new DesktopSessionManager(1, data).windowTitle(1).endsWith(" [STAGING]"));
        assertEquals(home.resolve(".nso-classic-staging"), HostEndpointSettings.current().resolveDataDir(home));
        assertEquals("http://127.0.0.1:8787", HostEndpointSettings.current().webBase("https://fallback"));
        System.setProperty("nso.dataDir", data.toString());
        // An explicit nso.dataDir takes precedence over the environment's default.
        assertEquals(data, HostEndpointSettings.current().resolveDataDir(home));
    }
}
