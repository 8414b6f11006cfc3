/*
 * Ctrl with digits 1 to 9 selects those slots and Ctrl+0 selects slot 10. slotFor returns 0 when
 * Ctrl is up, the key is not a digit, or the slot would exceed the session count (for example 0
 * with 9 sessions, 5 with 4).
 */
package xyz.torravia.multi.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.badlogic.gdx.Input.Keys;
import org.junit.jupiter.api.Test;

class ManagerHotkeysTest {
    @Test
    void slotForPicksCtrlDigitsWithinTheSessionCount() {
        assertEquals(1, ManagerHotkeys.slotFor(Keys.NUM_1, true, 4));
        assertEquals(9, ManagerHotkeys.slotFor(Keys.NUM_9, true, 10));
        assertEquals(10, ManagerHotkeys.slotFor(Keys.NUM_0, true, 10));
        assertEquals(0, ManagerHotkeys.slotFor(Keys.NUM_0, true, 9));
        assertEquals(0, ManagerHotkeys.slotFor(Keys.NUM_5, true, 4));
        assertEquals(0, ManagerHotkeys.slotFor(Keys.NUM_2, false, 4));
        assertEquals(0, ManagerHotkeys.slotFor(Keys.A, true, 4));
    }
}
