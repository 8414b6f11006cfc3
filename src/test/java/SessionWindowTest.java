/*
 * Drives DesktopSessionManager in a real GL window through GlWindow. Each test hands the manager's
 * initial listener and window listener to GlWindow.run, then posts input onto the GL thread with
 * GlWindow.onGl, waits on kernel state with GlWindow.waitUntil, and expects the app to shut down
 * on its own. Shutdown is detected by a lifecycle listener whose dispose counts down a latch.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Stage;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import xyz.torravia.multi.control.LoginState;
import xyz.torravia.multi.kernel.StagedSessionHostKernel;
import xyz.torravia.testing.GlWindow;

class SessionWindowTest {
    @TempDir
    Path dir;
    /**
     * Reaches zero once, when the app disposes. The tests wait on it with a five-second timeout
     * instead of blocking forever.
     */
    final CountDownLatch exited = new CountDownLatch(1);

    /**
     * Must be called at the start of the run body, before any step that may end the app, or the
     * dispose call is missed.
     */
    void watchExit() throws Exception {
        GlWindow.onGl(() -> Gdx.app.addLifecycleListener(new LifecycleListener() {
            @Override public void pause() { }
            @Override public void resume() { }
            @Override public void dispose() { exited.countDown(); }
        }));
    }

    /**
     * Calls keyDown on whatever input processor is installed, on the GL thread, so the key skips
     * the window system's event queue.
     */
    static void press(int key) throws Exception {
        GlWindow.onGl(() -> Gdx.input.getInputProcessor().keyDown(key));
    }

    // The rightmost button of a slot's row on the board (4 slots: one column, 44-unit rows in 640x360).
    static void clickRowButton(int slot) throws Exception {
        GlWindow.onGl(() -> {
            // Processor 1 of the multiplexer is taken to be the board's stage, and the cast fails
            // if the processor layout changes.
            Stage board = (Stage) ((InputMultiplexer) Gdx.input.getInputProcessor()).getProcessors().get(1);
            // With this layout slot 1's button is at stage y 280.5 and slot 2's at 236.5. The
            // point is converted to screen pixels because touchDown takes screen coordinates.
            Vector2 p = board.stageToScreenCoordinates(new Vector2(606, 324.5f - 44 * slot));
            Gdx.input.getInputProcessor().touchDown((int) p.x, (int) p.y, 0, Buttons.LEFT);
        });
    }

    /**
     * Enter must bring slot 1 in game within five seconds. Escape then ends the game, and the app
     * has to exit by itself with no slot left open.
     */
    @Test
    void singleSessionTakesKeysAndExitsWhenTheGameEnds() throws Exception {
        DesktopSessionManager manager = new DesktopSessionManager(1, dir.resolve("rms"));
        GlWindow.run(manager.buildInitialListener(), manager.initialWindowListener(), () -> {
            watchExit();
            press(Keys.ENTER);
            StagedSessionHostKernel k = manager.kernel();
            GlWindow.waitUntil("slot 1 in game", () -> k.statusOf(1).loginState() == LoginState.IN_GAME, 5_000);
            press(Keys.ESCAPE);
            assertTrue(exited.await(5, TimeUnit.SECONDS), "the app did not exit by itself");
            assertEquals(0, k.openCount());
        });
    }

    @Test
    void boardOpensSwitchesAndClosesSlots() throws Exception {
        DesktopSessionManager manager = new DesktopSessionManager(4, dir.resolve("rms"));
        GlWindow.run(manager.buildInitialListener(), manager.initialWindowListener(), () -> {
            watchExit();
            StagedSessionHostKernel k = manager.kernel();
            // F1 is pressed before any click so that the board is showing when the rows are
            // clicked.
            press(Keys.F1);
            // The same row button toggles: on a closed slot it opens the slot and shows it, on an
            // open one it closes it.
            clickRowButton(2); // open
            GlWindow.waitUntil("slot 2 shown", () -> k.isOpen(2) && k.focusedSlot() == 2, 5_000);
            clickRowButton(2); // close the shown slot
            // When the shown slot closes, focus falls back to the remaining open slot 1.
            GlWindow.waitUntil("slot 1 shown again", () -> !k.isOpen(2) && k.focusedSlot() == 1, 5_000);
            clickRowButton(1); // close the last open slot
            assertTrue(exited.await(5, TimeUnit.SECONDS), "closing the last slot did not exit");
        });
    }
}
