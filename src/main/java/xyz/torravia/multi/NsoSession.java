/*
 * The contract for one slot's game as the kernel and fleet use it. A session is started on its
 * record-store folder, then stepped and rendered, fed input, logins and chat, and read for
 * telemetry and frames. Finally it is logged out and disposed.
 */
package xyz.torravia.multi;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.nio.file.Path;

import xyz.torravia.multi.control.SessionTelemetrySnapshot;
import xyz.torravia.multi.ui.fleet.avatar.AvatarPort;

/**
 * One game in one slot. It renders into its own frame buffer; the kernel steps it on the GL thread, while
 * {@link #logout()} runs on a background thread and {@link #telemetry()} may be read from any thread.
 */
public interface NsoSession {
    /**
     * rmsRoot is the slot's own folder, as KernelPlatform.rmsRoot and RmsLayout give it.
     */
    void start(Path rmsRoot);

    /** One game step; with {@code render} the frame buffer is redrawn as well. */
    void step(boolean render);

    InputProcessor input();

    /** True once the game has ended itself (its own exit). */
    boolean ended();

    /** Blocks until the game has logged out. */
    void logout();

    void dispose();

    SessionTelemetrySnapshot telemetry();

    /**
     * The password arrives as a char array straight from HostCredentialVault.password, and it may
     * be null when the vault has no entry for the account.
     */
    void login(String account, char[] password);

    /** The last rendered frame, or null before the first. */
    TextureRegion frame();

    void chat(String line);

    int canvasWidth();

    int canvasHeight();

    AvatarPort avatarPort();

    void releaseHeldKeys();

    /** Draws the last frame into a rectangle of the window, in window points with the origin bottom-left. */
    void renderHeroOverlay(float x, float y, float w, float h);
}
