/*
 * Lists the telemetry callbacks that the kernel and control code report to; load picks the
 * implementation through ServiceLoader.
 */
package xyz.torravia.multi.telemetry;

import java.util.ServiceLoader;

import xyz.torravia.multi.control.AlertEvent;
import xyz.torravia.multi.control.CommandOrigin;
import xyz.torravia.multi.control.SessionTelemetrySnapshot;

/** The telemetry seam; the desktop host hands its sink on through {@code META-INF/services}. */
public interface TelemetryEventSink {
    void sessionTelemetry(SessionTelemetrySnapshot s);

    void commandApplied(int slot, String kind, String type, CommandOrigin origin, String commandId, long revision);

    void alert(AlertEvent a);

    /**
     * averageFrameMicros is the window's elapsed time divided by newFrames. The kernel calls this
     * once per window of at least a second.
     */
    void stageFrame(int heroSlot, int stageSlots, int cadenceLevel, long averageFrameMicros, long newFrames);

    /** The first sink on the class path, or one that drops everything. */
    static TelemetryEventSink load() {
        // findFirst takes the first provider found. With none registered, the anonymous sink
        // ignores every call, so callers need no null check.
        return ServiceLoader.load(TelemetryEventSink.class).findFirst().orElseGet(() -> new TelemetryEventSink() {
            @Override public void sessionTelemetry(SessionTelemetrySnapshot s) { }
            @Override public void commandApplied(int slot, String kind, String type, CommandOrigin origin,
                                                 String commandId, long revision) { }
            @Override public void alert(AlertEvent a) { }
            @Override public void stageFrame(int heroSlot, int stageSlots, int cadenceLevel,
                                             long averageFrameMicros, long newFrames) { }
        });
    }
}
