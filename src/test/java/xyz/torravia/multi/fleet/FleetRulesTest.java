/*
 * Checks fleet rules that need no sessions. SlotAssignments maps positions in the account list to
 * 1-based slots, and FleetTopology splits slots into pools depending on its flag.
 * FleetEventLog.toLine writes events as escaped JSON. FleetTracer nests spans and
 * TraceContext.wrap carries them across threads. The event log keeps a bounded window of events
 * but numbers them from its start.
 */
package xyz.torravia.multi.fleet;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;
import xyz.torravia.multi.control.CommandOrigin;
import xyz.torravia.multi.control.FleetEvent;
import xyz.torravia.multi.telemetry.FleetTracer;
import xyz.torravia.multi.telemetry.TraceContext;

class FleetRulesTest {
    @Test
    void poolsAndSeatsFollowTheEditionAndTheAccountList() {
        // Position gives the slot: a1 is slot 1 and a3 slot 3, and the blank entry leaves slot 2
        // with no account. An unknown account maps to 0.
        SlotAssignments a = new SlotAssignments(Arrays.asList("a1", " ", "a3"));
        assertEquals(3, a.slotOf("a3"));
        assertEquals(0, a.slotOf("zz"));
        assertNull(a.accountOf(2));
        FleetTopologySnapshot fleet = new FleetTopology(14, true, a).snapshot();
        assertEquals(3, fleet.pools().size());
        // Slots past the account list have a null account, and the third pool ends with slots 13
        // and 14.
        assertEquals(List.of(new PoolSlot(13, null), new PoolSlot(14, null)), fleet.pool("p3").slots());
        // With the flag off, a single pool holds all 14 slots.
        FleetTopologySnapshot one = new FleetTopology(14, false, a).snapshot();
        assertEquals(14, one.poolOfAccount("a3").slots().size());
        assertNull(one.poolOfAccount("zz"));
    }

    @Test
    void toLineIsOneEscapedJsonObjectInFieldOrder() {
        // Mixes a quote, a newline, angle brackets and non-ASCII characters to cover escaping.
        String text = "say \"hi\"\nnext <b> é ✓";
        String line = FleetEventLog.toLine(new FleetEvent("e1", 5, FleetEvent.Kind.COMMAND, "n", "INFO", "OK", 0,
                CommandOrigin.USER, "t", "s", null, 3, text, Map.of("k", text)));
        assertTrue(line.startsWith("{\"eventId\":\"e1\",\"atMs\":5,\"kind\":\"COMMAND\""), line);
        // Quotes and the newline are escaped, while the brackets, é and ✓ pass through unchanged.
        assertTrue(line.endsWith(",\"attrs\":{\"k\":\"say \\\"hi\\\"\\nnext <b> é ✓\"}}"), line);
    }

    @Test
    void spansNestAndWrapCarriesTheTraceAcrossThreads() throws Exception {
        FleetEventLog log = new FleetEventLog();
        FleetTracer tracer = new FleetTracer(log);
        AtomicReference<TraceContext> seen = new AtomicReference<>();
        TraceContext outer;
        try (FleetTracer.Span span = tracer.span(FleetEvent.Kind.UI, "outer", CommandOrigin.USER, null)) {
            outer = TraceContext.current();
            // wrap captures the outer span's context, so the inner span opened on the new thread
            // becomes its child.
            Thread t = new Thread(TraceContext.wrap(() -> {
                tracer.span(FleetEvent.Kind.COMMAND, "inner", CommandOrigin.USER, 2).close();
                seen.set(TraceContext.current());
            }));
            t.start();
            t.join();
        }
        // Closing the span clears the current context, but lastTraceId still returns its trace.
        assertNull(TraceContext.current());
        assertEquals(outer, seen.get());
        assertEquals(outer.traceId(), TraceContext.lastTraceId());
        List<FleetEvent> events = log.read(0, 10);
        FleetEvent inner = events.get(0);
        assertEquals(outer.traceId(), inner.traceId());
        assertEquals(outer.spanId(), inner.parentSpanId());
        for (int i = 0; i < 5_000; i++) log.append(inner);
        // The log keeps the last 5,000 events but numbers them from its start.
        assertEquals(5_000, log.read(0, 9_999).size());
        // The inner and outer spans plus 5,000 copies make 5,002 events numbered 0 to 5,001. The
        // two oldest are dropped, so reading from 4,994 returns the eight events numbered 4,994 to
        // 5,001.
        assertEquals(8, log.read(4_994, 10).size());
    }
}
