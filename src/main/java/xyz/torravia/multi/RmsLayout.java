/*
 * Maps a slot to its record-store folder under rmsHome: with three sessions, slot 2 of edition
 * classic uses rmsHome/classic/slot-2.
 */
package xyz.torravia.multi;

import java.nio.file.Path;

/** Where each slot's game keeps its record store. */
public final class RmsLayout {
    private RmsLayout() {
    }

    /** One session keeps the edition's folder itself, so a single-session install reads its records as before. */
    public static Path slotRoot(int sessionCount, int slot, Path rmsHome, String edition) {
        Path root = rmsHome.resolve(edition);
        return sessionCount <= 1 ? root : root.resolve("slot-" + slot);
    }
}
