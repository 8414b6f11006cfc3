/*
 * Gives the fleet a read view over the kernel: a slot's telemetry taken straight from its open
 * session, and the list of open slot numbers.
 */
package xyz.torravia.multi.fleet;

import java.util.ArrayList;
import java.util.List;
import xyz.torravia.multi.NsoSession;
import xyz.torravia.multi.control.SessionTelemetrySnapshot;
import xyz.torravia.multi.kernel.StagedSessionHostKernel;

/** The fleet's live state, read from the kernel's open sessions (safe from any thread). */
public final class FleetModel {
    private final StagedSessionHostKernel kernel;
    private final int sessionCount;

    public FleetModel(StagedSessionHostKernel kernel, int sessionCount) {
        this.kernel = kernel;
        this.sessionCount = sessionCount;
    }

    /** The slot's telemetry, null when it is closed. */
    public SessionTelemetrySnapshot snapshot(int slot) {
        NsoSession session = kernel.session(slot);
        // A closed slot has no session, and the null returned here is what the control plane's
        // tick treats as closed.
        return session == null ? null : session.telemetry();
    }

    public List<Integer> openSlots() {
        List<Integer> open = new ArrayList<>();
        // Slots come out in ascending order, from 1 to sessionCount.
        for (int slot = 1; slot <= sessionCount; slot++) if (kernel.isOpen(slot)) open.add(slot);
        return open;
    }
}
