/*
 * The host services the kernel calls on: each slot's record-store folder, a window raiser, and
 * notice that a game ended.
 */
package xyz.torravia.multi.kernel;

import java.nio.file.Path;

/** What the kernel needs from the desktop host. */
public interface KernelPlatform {
    Path rmsRoot(int slot);

    /** Brings the window to the front; safe to run from any thread. */
    Runnable windowRaiser();

    /** The game in {@code slot} ended itself; the kernel has already closed the slot. */
    void sessionEnded(int slot);
}
