/*
 * Checks FleetHostPolicy's rules and FleetInputRouter, which sends each pointer or key event
 * either to a UI processor or to the game processor. Both processors are recorders that append to
 * a shared log, and the host's answers come from mutable fields, so each test flips state between
 * events and compares the log. The hero occupies a 640x360 rectangle in a 1000x600 window, and the
 * game's canvas is 1280x720.
 */
package xyz.torravia.multi.ui.host;

import static org.junit.jupiter.api.Assertions.*;
import static xyz.torravia.multi.ui.host.FleetHostPolicy.*;

import com.badlogic.gdx.InputAdapter;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import xyz.torravia.multi.ui.fleet.model.FleetUiSnapshot;
import xyz.torravia.multi.ui.fleet.model.FleetUiSnapshot.Onboarding;

class FleetInputRoutingTest {
    final List<String> log = new ArrayList<>();
    /**
     * Host answers read by the router; the tests change them between calls.
     */
    boolean allowed = true, captured, modal;

    static FleetUiSnapshot shown(int hero, boolean modal) {
        return new FleetUiSnapshot(null, List.of(), null, hero, List.of(),
                new FleetUiSnapshot.Link(null, modal, null, null, null), null, "");
    }

    @Test
    void onboardingAndGameInputFollowThePolicy() {
        // Onboarding starts only for Onboarding(false, 0).
        assertTrue(startsOnOnboarding(new Onboarding(false, 0)));
        assertFalse(startsOnOnboarding(new Onboarding(true, 0)));
        assertFalse(startsOnOnboarding(new Onboarding(false, 2)));
        // Game input needs a snapshot, a nonzero hero equal to the given slot, a true last
        // argument and a closed link modal. Each assertion below breaks one condition.
        assertTrue(allowsGameInput(shown(3, false), 3, true));
        assertFalse(allowsGameInput(null, 3, true));
        assertFalse(allowsGameInput(shown(3, false), 3, false));
        assertFalse(allowsGameInput(shown(3, false), 2, true));
        assertFalse(allowsGameInput(shown(0, false), 0, true));
        assertFalse(allowsGameInput(shown(3, true), 3, true));
    }

    InputAdapter recorder(String name) {
        return new InputAdapter() {
            @Override public boolean touchDown(int x, int y, int p, int b) { return log.add(name + " down " + x + "," + y); }
            @Override public boolean touchDragged(int x, int y, int p) { return log.add(name + " drag " + x + "," + y); }
            @Override public boolean touchUp(int x, int y, int p, int b) { return log.add(name + " up " + x + "," + y); }
            @Override public boolean keyDown(int k) { return log.add(name + " key"); }
        };
    }

    // A 1000x600 window; the hero at 100,50 (y up), 640x360; the game's canvas 1280x720.
    final FleetInputRouter router = new FleetInputRouter(recorder("ui"), recorder("game"), new FleetInputRouter.Host() {
        public boolean gameInputAllowed() { return allowed; }
        public boolean heroScreenRect(float[] out) {
            out[0] = 100; out[1] = 50; out[2] = 640; out[3] = 360;
            return true;
        }
        public boolean modalOpen() { return modal; }
        public boolean keyboardCaptured() { return captured; }
        public void gamePressed() { log.add("pressed"); }
        public void heroHovered() { }
        public void releaseGameInput() { log.add("released"); }
        public int windowWidth() { return 1000; }
        public int windowHeight() { return 600; }
        public int canvasWidth() { return 1280; }
        public int canvasHeight() { return 720; }
    });

    @Test
    void pointerOverTheHeroReachesTheGameInCanvasPixelsUntilReleased() {
        // Screen y counts down, so 370 becomes y-up 230, which lies inside the hero (x 100 to 740,
        // y 50 to 410). The offset from the hero's top-left is 320 by 180, and doubled to canvas
        // scale (1280/640) it gives 640,360. The press is reported before the game gets the down
        // event.
        router.touchDown(420, 370, 0, 0);
        // Once the game holds the pointer, drags and the release go to it even outside the hero.
        // Screen 50,100 maps to (50-100)*2 = -100 and (410-500)*2 = -180.
        router.touchDragged(50, 100, 0);
        router.touchUp(50, 100, 0, 0);
        // A press outside the hero goes to the UI in screen coordinates.
        router.touchDown(50, 100, 0, 0);
        allowed = false;
        // With game input disallowed, even a press on the hero goes to the UI.
        router.touchDown(420, 370, 0, 0);
        assertEquals(List.of("pressed", "game down 640,360", "game drag -100,-180", "game up -100,-180",
                "ui down 50,100", "ui down 420,370"), log);
    }

    @Test
    void keysGoToTheStageWhileItCapturesThemOrInputIsNotAllowed() {
        router.update();
        router.keyDown(1);
        captured = true;
        // While the keyboard is captured, keys go to the UI.
        router.keyDown(1);
        captured = false;
        modal = true;
        // An open modal also sends keys to the UI.
        router.keyDown(1);
        modal = false;
        allowed = false;
        // update sees that game input is no longer allowed and releases it before the next key
        // goes to the UI.
        router.update();
        router.keyDown(1);
        assertEquals(List.of("game key", "ui key", "ui key", "released", "ui key"), log);
    }
}
