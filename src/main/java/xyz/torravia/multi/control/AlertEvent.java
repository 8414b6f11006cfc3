package xyz.torravia.multi.control;

/** An alert raised ({@code active}) or cleared for one slot; each raise has its own id. */
public record AlertEvent(int slot, String alertId, int tier, AlertCause cause, boolean active) {
}
