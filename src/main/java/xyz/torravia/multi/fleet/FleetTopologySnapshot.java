/*
 * An unmodifiable list of pools with lookups by pool id and by seat account, both linear scans
 * that return the first match.
 */
package xyz.torravia.multi.fleet;

import java.util.List;

public final class FleetTopologySnapshot {
    private final List<FleetPool> pools;

    public FleetTopologySnapshot(List<FleetPool> pools) {
        // List.copyOf makes an unmodifiable copy and rejects null pools.
        this.pools = List.copyOf(pools);
    }

    public List<FleetPool> pools() {
        return pools;
    }

    /** The pool with this id, null when none. */
    public FleetPool pool(String id) {
        for (FleetPool p : pools) if (p.id().equals(id)) return p;
        return null;
    }

    /** The pool with a seat for this account, null when none. */
    public FleetPool poolOfAccount(String account) {
        for (FleetPool p : pools) {
            // A null account matches nothing, not even seats without an account.
            for (PoolSlot seat : p.slots()) if (account != null && account.equals(seat.accountId())) return p;
        }
        return null;
    }
}
