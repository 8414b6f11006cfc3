/*
 * Wraps a per-slot frame lookup so the fleet tiles can read a staged slot's latest frame without
 * holding the kernel.
 */
package xyz.torravia.multi.kernel;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.function.IntFunction;

/** A staged slot's last frame for the fleet tiles; null when the slot is not staged and open. */
public final class StageFrames {
    private final IntFunction<TextureRegion> frames;

    /**
     * Package-private, so it is built inside the kernel package, as stageFrames does.
     */
    StageFrames(IntFunction<TextureRegion> frames) {
        this.frames = frames;
    }

    public TextureRegion frame(int slot) {
        return frames.apply(slot);
    }
}
