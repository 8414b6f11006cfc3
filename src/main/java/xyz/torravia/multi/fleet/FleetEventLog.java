/*
 * Holds the newest fleet events in a bounded deque with running sequence numbers. Readers can page
 * through them from any sequence number, and each appended event is pushed to the registered
 * listeners. toLine turns an event into one JSON line.
 */
package xyz.torravia.multi.fleet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import xyz.torravia.multi.control.FleetEvent;

/** The fleet's event log in memory: the last {@value #MAX} events, numbered from 0 since the log began. */
public final class FleetEventLog {
    private static final int MAX = 5_000;
    /**
     * disableHtmlEscaping keeps characters such as < and & literal, and serializeNulls writes null
     * fields out instead of omitting them.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private final ArrayDeque<FleetEvent> events = new ArrayDeque<>();
    private final List<Consumer<FleetEvent>> listeners = new CopyOnWriteArrayList<>();
    /** Sequence number of the oldest event kept. */
    private long firstSeq;

    /** One NDJSON line: the record's fields in order, enums by name, attrs as an object. */
    public static String toLine(FleetEvent e) {
        return GSON.toJson(e);
    }

    public void append(FleetEvent e) {
        synchronized (events) {
            // When the deque is full, the oldest event is dropped and firstSeq moves up by one, so
            // the event at position i always has sequence firstSeq + i.
            if (events.size() == MAX) {
                events.removeFirst();
                firstSeq++;
            }
            events.addLast(e);
        }
        // Listeners run on the appending thread, outside the lock; the copy-on-write list lets
        // them be added or removed while this loop runs.
        for (Consumer<FleetEvent> l : listeners) l.accept(e);
    }

    /** Oldest first, at most {@code max} events whose sequence number is at least {@code fromSeq}. */
    public List<FleetEvent> read(long fromSeq, int max) {
        List<FleetEvent> out = new ArrayList<>();
        synchronized (events) {
            long seq = firstSeq;
            for (FleetEvent e : events) {
                if (out.size() == max) break;
                // With firstSeq 100, fromSeq 102 and max 2, this returns events 102 and 103. A
                // fromSeq below firstSeq starts at the oldest kept event, and max 0 returns
                // nothing.
                if (seq++ >= fromSeq) out.add(e);
            }
        }
        return out;
    }

    public void addListener(Consumer<FleetEvent> l) {
        listeners.add(l);
    }

    public void removeListener(Consumer<FleetEvent> l) {
        listeners.remove(l);
    }
}
