/*
 * Opens the slots listed in nso.debug.autoOpen from a daemon thread, one per second, through the
 * given callback. The callback therefore runs on that thread, not on the caller's thread, and the
 * thread never keeps the process alive.
 */
import java.util.function.IntConsumer;

/** Debug aid: {@code -Dnso.debug.autoOpen=2,3} opens those slots by itself, one a second. */
final class DesktopDebugAutopilot {
    private DesktopDebugAutopilot() {
    }

    static void startAutoOpenIfRequested(int sessionCount, IntConsumer open) {
        String list = System.getProperty("nso.debug.autoOpen");
        if (list == null || list.isBlank()) return;
        Thread t = new Thread(() -> {
            for (String part : list.split(",")) {
                int slot;
                try {
                    slot = Integer.parseInt(part.trim());
                } catch (NumberFormatException e) {
                    slot = 0;
                }
                // Entries that don't parse become 0 and are skipped here along with out-of-range
                // ones. With sessionCount 2, "2,x,3" opens slot 2 after one second and logs skips
                // for x and 3.
                if (slot < 1 || slot > sessionCount) {
                    DesktopRunLog.note("autopilot: skipping '" + part.trim() + "' (slots are 1.." + sessionCount + ")");
                    continue;
                }
                try {
                    Thread.sleep(1_000L);
                } catch (InterruptedException e) {
                    // An interrupt during a wait ends the whole list, not just that slot.
                    return;
                }
                DesktopRunLog.note("autopilot: opening phiên " + slot);
                open.accept(slot);
            }
        }, "nso-debug-autopilot");
        t.setDaemon(true);
        t.start();
    }
}
