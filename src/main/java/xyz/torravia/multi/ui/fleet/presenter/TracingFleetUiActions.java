/*
 * Wraps a FleetUiActions in a dynamic proxy that opens a span for each call, marked as
 * user-originated and tagged with the call's arguments. It also records the trace id of the latest
 * call so lastTraceId can return it.
 */
package xyz.torravia.multi.ui.fleet.presenter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import xyz.torravia.multi.control.CommandOrigin;
import xyz.torravia.multi.control.FleetEvent;
import xyz.torravia.multi.telemetry.FleetTracer;
import xyz.torravia.multi.telemetry.TraceContext;
import xyz.torravia.multi.ui.fleet.model.FleetUiActions;

/** Runs each UI action inside a {@code ui.<method>} span; work it hands on joins that trace. */
public final class TracingFleetUiActions {
    private final FleetUiActions target;
    private final FleetTracer tracer;
    /**
     * Volatile, so a reader on a thread other than the caller's still sees the latest id.
     */
    private volatile String lastTraceId;

    public TracingFleetUiActions(FleetUiActions target, FleetTracer tracer) {
        this.target = target;
        this.tracer = tracer;
    }

    public FleetUiActions asProxy() {
        return (FleetUiActions) Proxy.newProxyInstance(FleetUiActions.class.getClassLoader(),
                new Class<?>[] {FleetUiActions.class}, (proxy, method, args) -> {
                    try (FleetTracer.Span span = tracer.span(FleetEvent.Kind.UI, "ui." + method.getName(),
                            CommandOrigin.USER, null).attr("args", args == null ? "" : Arrays.toString(args))) {
                        lastTraceId = TraceContext.current().traceId();
                        return method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        // The cause is unwrapped so callers see the target's own exception, and
                        // the span still closes through try-with-resources.
                        throw e.getCause();
                    }
                });
    }

    public String lastTraceId() {
        return lastTraceId;
    }
}
