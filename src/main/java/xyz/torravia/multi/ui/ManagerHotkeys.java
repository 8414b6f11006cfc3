/*
 * Maps raw key codes to the manager's board toggle and slot picks, keeping no state of its own.
 */
package xyz.torravia.multi.ui;

import com.badlogic.gdx.Input.Keys;

/** The instance manager's keys: F1 toggles the board, Ctrl/Cmd + 1..9, 0 picks slot 1..10. */
public final class ManagerHotkeys {
    public static boolean isBoardToggle(int key) {
        return key == Keys.F1;
    }

    /** The slot the key picks, or 0 when it picks none. */
    public static int slotFor(int key, boolean ctrlOrCmd, int sessionCount) {
        if (!ctrlOrCmd) return 0;
        int slot = key == Keys.NUM_0 ? 10 : key >= Keys.NUM_1 && key <= Keys.NUM_9 ? key - Keys.NUM_1 + 1 : 0;
        // A slot beyond the open sessions picks nothing: with 4 sessions, Ctrl+0 (slot 10) returns
        // 0.
        return slot <= sessionCount ? slot : 0;
    }
}
