/*
 * Tracks the trace context current on each thread and mints ids. A root span gets a new
 * 32-hex-digit trace id, a child reuses its parent's trace id, and every span gets its own
 * 16-hex-digit span id.
 */
package xyz.torravia.multi.telemetry;

import java.util.HexFormat;
import java.util.concurrent.ThreadLocalRandom;

/** The trace a thread is working in; {@link FleetTracer} spans set it, {@link #wrap} carries it to other threads. */
public record TraceContext(String traceId, String spanId) {
    /**
     * Each thread has its own slot, which starts as null.
     */
    private static final ThreadLocal<TraceContext> CURRENT = new ThreadLocal<>();
    /**
     * volatile, so a read on any thread sees the latest write. Every new span overwrites it, so
     * with concurrent spans it holds whichever was created last.
     */
    private static volatile String lastTraceId;

    /** The calling thread's context, null outside any span. */
    public static TraceContext current() {
        return CURRENT.get();
    }

    /** The trace of the span opened last on any thread (what "copy trace id" hands out). */
    public static String lastTraceId() {
        return lastTraceId;
    }

    /** The task run with the context current at wrap time, the runner's own context restored afterwards. */
    public static Runnable wrap(Runnable task) {
        // Captured when wrap is called, not when the task runs, so a task wrapped inside a span
        // keeps that span's trace on a pool thread.
        TraceContext ctx = current();
        return () -> {
            TraceContext previous = set(ctx);
            try {
                task.run();
            } finally {
                set(previous);
            }
        };
    }

    /** A new span's context: a child of {@code parent}, or the root of a new trace. */
    static TraceContext child(TraceContext parent) {
        // A child keeps the parent's trace id; only the root draws a new one.
        TraceContext ctx = new TraceContext(parent == null ? hex(16) : parent.traceId, hex(8));
        lastTraceId = ctx.traceId;
        return ctx;
    }

    /** Makes {@code ctx} current and returns the one it replaced. */
    static TraceContext set(TraceContext ctx) {
        TraceContext previous = CURRENT.get();
        CURRENT.set(ctx);
        return previous;
    }

    /**
     * Gives two lowercase hex digits per byte: 8 bytes make 16 characters and 16 bytes make 32.
     */
    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        ThreadLocalRandom.current().nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}
