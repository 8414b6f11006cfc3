/*
 * Turns fleet telemetry callbacks into JDK Flight Recorder events. Each callback creates a fresh
 * event of its own type and returns early when that type is disabled. Otherwise it copies its
 * arguments into the event's fields and commits the event. Command and alert events also attach
 * the caller's current trace and span ids when a trace context exists. The sink keeps no fields,
 * so calls share no state and may come in any order.
 */
package xyz.torravia.desktop.telemetry;

import jdk.jfr.Category;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timespan;

import xyz.torravia.multi.control.AlertEvent;
import xyz.torravia.multi.control.CommandOrigin;
import xyz.torravia.multi.control.SessionTelemetrySnapshot;
import xyz.torravia.multi.telemetry.TelemetryEventSink;
import xyz.torravia.multi.telemetry.TraceContext;

/**
 * Desktop implementation of the {@code multi} telemetry seam: maps each event to a JDK JFR event
 * and emits it.
 *
 * <p>Each event type is gated by its own {@code isEnabled()}: a disabled event is not committed,
 * so its fields are never filled and its trace context is never read.
 */
public final class JfrTelemetrySink implements TelemetryEventSink {

    @Name("nso.SessionTelemetry")
    @Label("Session telemetry sample")
    @Category({"NSO Classic", "Fleet"})
    @StackTrace(false)
    static final class SessionTelemetryEvent extends Event {
        @Label("Slot") int slot;
        @Label("Login state") String loginState;
        @Label("Level") int level;
        @Label("HP") int hp;
        @Label("Max HP") int maxHp;
        @Label("MP") int mp;
        @Label("Max MP") int maxMp;
        @Label("Map id") int mapId;
        @Label("Zone id") int zoneId;
        @Label("Free bag cells") int bagFreeSlots;
        @Label("Auto activity") String autoActivity;
        @Label("Manual override") String manualOverride;
        @Label("Dialog open (seconds)") int openDialogWaitSeconds;
        @Label("Game loop p99 (ms)") int tickP99Ms;
        @Label("Frames per second") int fps;
        // This is the snapshot's configuration revision, stored as a long like the revision in the
        // command events.
        @Label("Config revision") long configRevision;
    }

    @Name("nso.CommandApplied")
    @Label("Command or patch applied")
    @Category({"NSO Classic", "Fleet"})
    @StackTrace(false)
    static final class CommandAppliedEvent extends Event {
        @Label("Slot") int slot;
        @Label("Kind") String kind;
        @Label("Type") String type;
        // The origin enum is stored as its constant name, so the recorded string follows the Java
        // identifier.
        @Label("Origin") String origin;
        @Label("Command id") String commandId;
        @Label("Config revision") long revision;
        // These ids stay null when no trace context is current, and JFR records them as null.
        @Label("Trace id") String traceId;
        @Label("Span id") String spanId;
    }

    @Name("nso.Alert")
    @Label("Alert raised or cleared")
    @Category({"NSO Classic", "Fleet"})
    @StackTrace(false)
    static final class AlertRaisedEvent extends Event {
        @Label("Slot") int slot;
        @Label("Alert id") String alertId;
        @Label("Tier") int tier;
        @Label("Cause") String cause;
        // Both raising and clearing use this one event type, and only this flag tells them apart.
        @Label("Raised") boolean raised;
        @Label("Trace id") String traceId;
        @Label("Span id") String spanId;
    }

    @Name("nso.StageFrame")
    @Label("Stage frame and cadence")
    @Category({"NSO Classic", "Stage"})
    @StackTrace(false)
    static final class StageFrameEvent extends Event {
        @Label("Hero slot") int heroSlot;
        @Label("Stage slots") int stageSlots;
        @Label("Cadence level") int cadenceLevel;
        // Average display frame time over the sampling window, in microseconds.
        @Label("Average display frame") @Timespan(Timespan.MICROSECONDS) long averageFrame;
        // This is the count of frames produced during the window, passed through unchanged.
        @Label("New frames in the window") long newFrames;
    }

    @Override
    public void sessionTelemetry(SessionTelemetrySnapshot s) {
        SessionTelemetryEvent e = new SessionTelemetryEvent();
        if (!e.isEnabled()) return;
        e.slot = s.slot();
        // Calling name() on the login state, auto activity and manual override means a null in any
        // of them throws NullPointerException, and no event is committed.
        e.loginState = s.loginState().name();
        e.level = s.level();
        e.hp = s.hp();
        e.maxHp = s.maxHp();
        e.mp = s.mp();
        e.maxMp = s.maxMp();
        e.mapId = s.mapId();
        e.zoneId = s.zoneId();
        e.bagFreeSlots = s.bagFreeSlots();
        e.autoActivity = s.autoActivity().name();
        e.manualOverride = s.manualOverride().name();
        e.openDialogWaitSeconds = s.openDialogWaitSeconds();
        e.tickP99Ms = s.tickP99Ms();
        e.fps = s.fps();
        e.configRevision = s.configRevision();
        // No begin() or end() is called, so the event is recorded at commit time with no measured
        // duration.
        e.commit();
    }

    @Override
    public void commandApplied(int slot, String kind, String type, CommandOrigin origin, String commandId, long revision) {
        CommandAppliedEvent e = new CommandAppliedEvent();
        if (!e.isEnabled()) return;
        e.slot = slot;
        e.kind = kind;
        e.type = type;
        // A null origin throws here, before the trace lookup and the commit.
        e.origin = origin.name();
        e.commandId = commandId;
        e.revision = revision;
        // The context is looked up per call, so the ids belong to whatever trace is current on the
        // calling thread.
        TraceContext ctx = TraceContext.current();
        if (ctx != null) {
            e.traceId = ctx.traceId();
            e.spanId = ctx.spanId();
        }
        e.commit();
    }

    @Override
    public void alert(AlertEvent a) {
        AlertRaisedEvent e = new AlertRaisedEvent();
        if (!e.isEnabled()) return;
        e.slot = a.slot();
        e.alertId = a.alertId();
        e.tier = a.tier();
        e.cause = a.cause().name();
        // The flag comes from active(), so a true value marks the alert as raised.
        e.raised = a.active();
        TraceContext ctx = TraceContext.current();
        if (ctx != null) {
            e.traceId = ctx.traceId();
            e.spanId = ctx.spanId();
        }
        e.commit();
    }

    @Override
    public void stageFrame(int heroSlot, int stageSlots, int cadenceLevel,
                           long averageFrameMicros, long newFrames) {
        StageFrameEvent e = new StageFrameEvent();
        if (!e.isEnabled()) return;
        e.heroSlot = heroSlot;
        e.stageSlots = stageSlots;
        e.cadenceLevel = cadenceLevel;
        // The value is copied without conversion and must already be in microseconds, so 16667
        // displays as about 16.7 ms.
        e.averageFrame = averageFrameMicros;
        e.newFrames = newFrames;
        e.commit();
    }
}
