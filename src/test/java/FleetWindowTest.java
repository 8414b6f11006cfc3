/*
 * Boots a 36-slot fleet-edition session manager on a temporary data directory. It drives the real
 * window by feeding clicks to its input processor on the GL thread and polls until the expected
 * outcome appears. One test starts with no accounts and clicks the diagnostics export. The other
 * seeds six accounts and clicks from the roster to the pool and then to a second tile.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import xyz.torravia.testing.GlWindow;

// Clicks at FleetRootStage's layout in GlWindow's 1280x720 window (screen y down).
class FleetWindowTest {
    @TempDir
    Path data;
    DesktopSessionManager m;

    @BeforeEach
    void fleet() {
        System.setProperty("nso.edition", "fleet36");
        System.setProperty("nso.dataDir", data.toString());
        // Nothing listens there: the export's probe fails at once.
        System.setProperty("nso.webBase", "http://127.0.0.1:9");
        m = new DesktopSessionManager(36, data.resolve("rms"));
        m.enableFleetUi();
    }

    /** Clicks through the window's input until {@code done}; the stage has hit boxes once a snapshot is drawn. */
    static void clickUntil(int x, int y, BooleanSupplier done) throws Exception {
        // Clicks repeat every half second because the first ones can land before any snapshot has
        // been drawn; after 20 seconds the test fails and reports the point.
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(500)) {
            assertTrue(System.currentTimeMillis() < end, "nothing came of clicking " + x + "," + y);
            GlWindow.onGl(() -> {
                InputProcessor input = Gdx.input.getInputProcessor();
                input.touchDown(x, y, 0, 0);
                input.touchUp(x, y, 0, 0);
            });
        }
    }

    /** The events of the first readable ZIP under diagnostics/, or null. */
    String exportedEvents() {
        try (Stream<Path> files = Files.list(data.resolve("diagnostics"));
             ZipFile zip = new ZipFile(files.findFirst().orElseThrow().toFile())) {
            return new String(zip.getInputStream(zip.getEntry("events.ndjson")).readAllBytes(), UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    void withoutAccountsOrLinkTheWindowOpensOnOnboardingAndExportsDiagnostics() throws Exception {
        String[] events = new String[1];
        // The sidebar's export button.
        GlWindow.run(m.buildInitialListener(), m.initialWindowListener(), () ->
                clickUntil(100, 607, () -> (events[0] = exportedEvents()) != null));
        // The export's events must show the traced navigate call that moved the window to
        // onboarding.
        assertTrue(events[0].contains("ui.navigate") && events[0].contains("[ONBOARDING]"), events[0]);
    }

    @Test
    void rosterOpensThePoolAndATileBecomesTheHero() throws Exception {
        Files.createDirectories(data.resolve("fleet"));
        // Six accounts here mean the window does not start on onboarding, so the first click lands
        // on the roster.
        Files.writeString(data.resolve("fleet/accounts.properties"), "accounts=a1,a2,a3,a4,a5,a6");
        // Pool p1's button on the roster, which is the first tile on the pool screen; then the second tile.
        GlWindow.run(m.buildInitialListener(), m.initialWindowListener(), () -> {
            clickUntil(316, 72, () -> m.kernel().focusedSlot() == 1);
            clickUntil(476, 129, () -> m.kernel().focusedSlot() == 2);
        });
    }
}
