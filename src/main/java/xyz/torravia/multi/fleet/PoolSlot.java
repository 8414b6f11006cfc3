package xyz.torravia.multi.fleet;

/** A seat of a pool; {@code accountId} is null when its slot has no account. */
public record PoolSlot(int slot, String accountId) {
}
