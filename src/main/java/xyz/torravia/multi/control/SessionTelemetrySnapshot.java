/*
 * An immutable record of one slot's game figures, login state and timing. AutoActivity and
 * ManualOverride each hold a single value, IDLE and NONE.
 */
package xyz.torravia.multi.control;

/** One open slot's game state, as its session reports it. */
public record SessionTelemetrySnapshot(int slot, LoginState loginState, String characterName, int level, int hp,
                                       int maxHp, int mp, int maxMp, int mapId, int zoneId, int bagFreeSlots,
                                       AutoActivity autoActivity, ManualOverride manualOverride,
                                       int openDialogWaitSeconds, int tickP99Ms, int fps, long configRevision) {

    public enum AutoActivity { IDLE }

    public enum ManualOverride { NONE }
}
