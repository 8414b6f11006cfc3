/*
 * Splits slots 1 to sessionCount into consecutive pools named p1, p2 and so on, each seat carrying
 * its slot's assigned account, and keeps the result as one fixed snapshot.
 */
package xyz.torravia.multi.fleet;

import java.util.ArrayList;
import java.util.List;

/** The fleet's pools: six slots each in the fleet36 edition, else one pool of every slot. */
public final class FleetTopology {
    private final FleetTopologySnapshot snapshot;

    public FleetTopology(int sessionCount, boolean fleet36, SlotAssignments assignments) {
        int size = fleet36 ? 6 : sessionCount;
        List<FleetPool> pools = new ArrayList<>();
        // With 14 sessions and fleet36, this gives p1 with slots 1 to 6, p2 with 7 to 12 and p3
        // with 13 and 14; with zero sessions, no pool is made.
        for (int first = 1; first <= sessionCount; first += size) {
            List<PoolSlot> seats = new ArrayList<>();
            for (int slot = first; slot < first + size && slot <= sessionCount; slot++) {
                seats.add(new PoolSlot(slot, assignments.accountOf(slot)));
            }
            pools.add(new FleetPool("p" + (pools.size() + 1), List.copyOf(seats)));
        }
        snapshot = new FleetTopologySnapshot(pools);
    }

    /** The assignments are read once at start, so the layout never changes. */
    public FleetTopologySnapshot snapshot() {
        return snapshot;
    }
}
