/*
 * A pool's id, such as p1, and its seats in slot order.
 */
package xyz.torravia.multi.fleet;

import java.util.List;

public record FleetPool(String id, List<PoolSlot> slots) {
}
