/*
 * Times a piece of work as a Span and, when the span closes, appends one event to the fleet log.
 * The event carries the trace id, span id, parent span id, duration in milliseconds and ordered
 * attributes. Opening a span makes its context current on the thread, and closing it restores the
 * context it replaced, so spans opened inside it become its children.
 */
package xyz.torravia.multi.telemetry;

import java.util.LinkedHashMap;
import java.util.Map;
import xyz.torravia.multi.control.CommandOrigin;
import xyz.torravia.multi.control.FleetEvent;
import xyz.torravia.multi.fleet.FleetEventLog;

/** Opens spans; each closed span is one event in the log. */
public final class FleetTracer {
    private final FleetEventLog log;

    public FleetTracer(FleetEventLog log) {
        this.log = log;
    }

    /** A child of the calling thread's context (or a new trace), current on this thread until closed. */
    public Span span(FleetEvent.Kind kind, String name, CommandOrigin origin, Integer slot) {
        // A null slot is recorded as 0.
        return new Span(kind, name, origin, slot == null ? 0 : slot);
    }

    public final class Span implements AutoCloseable {
        private final FleetEvent.Kind kind;
        private final String name;
        private final CommandOrigin origin;
        private final int slot;
        /**
         * Wall-clock time stamps the event; nanoTime measures the duration.
         */
        private final long atMs = System.currentTimeMillis();
        private final long startNanos = System.nanoTime();
        /**
         * Field initialisers run in declaration order: the parent is read first, the child is
         * derived from it, then the child is installed. previous therefore equals parent.
         */
        private final TraceContext parent = TraceContext.current();
        private final TraceContext ctx = TraceContext.child(parent);
        private final TraceContext previous = TraceContext.set(ctx);
        /**
         * A LinkedHashMap keeps attributes in insertion order; a repeated key replaces the value
         * and keeps its first position.
         */
        private final Map<String, Object> attrs = new LinkedHashMap<>();
        private String summary;
        /**
         * Unless level or outcome is called, the event records INFO and OK.
         */
        private String level = "INFO";
        private String outcome = "OK";

        private Span(FleetEvent.Kind kind, String name, CommandOrigin origin, int slot) {
            this.kind = kind;
            this.name = name;
            this.origin = origin;
            this.slot = slot;
        }

        public Span attr(String key, Object value) {
            attrs.put(key, value);
            return this;
        }

        public Span summary(String text) {
            summary = text;
            return this;
        }

        public Span level(String level) {
            this.level = level;
            return this;
        }

        public Span outcome(String outcome) {
            this.outcome = outcome;
            return this;
        }

        @Override
        public void close() {
            // The enclosing context is restored before the append, so nested spans must close
            // innermost first, as try-with-resources does. Duration truncates: 2_500_000 ns is
            // logged as 2 ms. Each event gets a fresh random 16-hex-digit id.
            TraceContext.set(previous);
            log.append(new FleetEvent(TraceContext.hex(8), atMs, kind, name, level, outcome, slot, origin,
                    ctx.traceId(), ctx.spanId(), parent == null ? null : parent.spanId(),
                    (System.nanoTime() - startNanos) / 1_000_000, summary, attrs));
        }
    }
}
