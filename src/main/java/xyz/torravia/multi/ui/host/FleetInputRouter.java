/*
 * Sits in front of both the stage and the game as the window's input processor. While the host
 * allows game input, pointer presses and moves over the hero rectangle are rescaled into the game
 * canvas's pixels and sent to the game; everything else goes to the stage. A press that started on
 * the game keeps its drag and release with the game. Scrolls use the last pointer position, and
 * keys go to whoever owns the keyboard.
 */
package xyz.torravia.multi.ui.host;

import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputProcessor;

import xyz.torravia.multi.ui.fleet.widgets.FleetCanvas;

/** Pointer events over the hero rectangle go to the game, in its canvas pixels; the rest to the stage. */
public final class FleetInputRouter extends InputAdapter {
    public interface Host {
        boolean gameInputAllowed();
        boolean heroScreenRect(float[] out);
        boolean modalOpen();
        boolean keyboardCaptured();
        void gamePressed();
        void heroHovered();
        void releaseGameInput();
        int windowWidth();
        int windowHeight();
        int canvasWidth();
        int canvasHeight();
    }

    private final InputProcessor ui;
    private final InputProcessor game;
    private final Host host;
    // The hero rectangle (window points, y up) as last seen; a game touch keeps mapping through it.
    private final float[] rect = new float[4];
    /**
     * Set when a press goes to the game; the drag and release then follow it, even if the pointer
     * leaves the rectangle.
     */
    private boolean gameTouch;
    private boolean wasAllowed;
    // The last pointer position, for scroll events that carry none.
    private int lastX;
    private int lastY;

    public FleetInputRouter(InputProcessor ui, InputProcessor game, Host host) {
        this.ui = ui;
        this.game = game;
        this.host = host;
    }

    /**
     * Called repeatedly, it calls releaseGameInput once, on the step from allowed to not allowed,
     * and not again while input stays blocked.
     */
    public void update() {
        boolean allowed = host.gameInputAllowed();
        if (wasAllowed && !allowed) host.releaseGameInput();
        wasAllowed = allowed;
    }

    // (x, y): window points, y down.
    private boolean overHero(int x, int y) {
        lastX = x;
        lastY = y;
        if (!host.gameInputAllowed() || !host.heroScreenRect(rect)) return false;
        // Flips y into the rectangle's y-up frame; in a 720-point window, y = 100 becomes 620.
        return FleetCanvas.contains(rect[0], rect[1], rect[2], rect[3], x, host.windowHeight() - y);
    }

    private int gx(int x) {
        // Scales the offset within the rectangle: with rect x = 300 and width 640 on a 1280-wide
        // canvas, x = 620 maps to 640.
        return (int) ((x - rect[0]) * host.canvasWidth() / rect[2]);
    }

    private int gy(int y) {
        // The rectangle's top edge in y-down window points. With a 720 window, rect y = 100 and
        // height 360, the top is 260, so y = 440 lands halfway down the canvas.
        float top = host.windowHeight() - rect[1] - rect[3];
        return (int) ((y - top) * host.canvasHeight() / rect[3]);
    }

    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
        if (!overHero(x, y)) return ui.touchDown(x, y, pointer, button);
        gameTouch = true;
        host.gamePressed();
        return game.touchDown(gx(x), gy(y), pointer, button);
    }

    @Override
    public boolean touchDragged(int x, int y, int pointer) {
        lastX = x;
        lastY = y;
        return gameTouch ? game.touchDragged(gx(x), gy(y), pointer) : ui.touchDragged(x, y, pointer);
    }

    @Override
    public boolean touchUp(int x, int y, int pointer, int button) {
        if (!gameTouch) return ui.touchUp(x, y, pointer, button);
        gameTouch = false;
        // The release is mapped through the rectangle recorded at the press, since overHero is not
        // consulted again during the touch.
        return game.touchUp(gx(x), gy(y), pointer, button);
    }

    @Override
    public boolean mouseMoved(int x, int y) {
        if (!overHero(x, y)) return ui.mouseMoved(x, y);
        host.heroHovered();
        return game.mouseMoved(gx(x), gy(y));
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return overHero(lastX, lastY) ? game.scrolled(amountX, amountY) : ui.scrolled(amountX, amountY);
    }

    private InputProcessor keys() {
        // A captured keyboard or an open modal keeps keys on the stage, even when game input is
        // allowed.
        if (host.keyboardCaptured() || host.modalOpen()) return ui;
        return host.gameInputAllowed() ? game : ui;
    }

    @Override
    public boolean keyDown(int keycode) {
        return keys().keyDown(keycode);
    }

    @Override
    public boolean keyUp(int keycode) {
        return keys().keyUp(keycode);
    }

    @Override
    public boolean keyTyped(char character) {
        return keys().keyTyped(character);
    }
}
