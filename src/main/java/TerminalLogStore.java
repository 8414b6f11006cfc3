/*
 * Keeps a bounded in-memory history of fleet events for a terminal-style log view and turns it
 * into view states for the UI stage. Events arrive through a listener registered on the control
 * plane's event log, plus a one-time history load run on the executor. Each event is formatted
 * once on arrival into a display row, an NDJSON line and a category bitmask, all stored together
 * under one lock. Rebuilds scan that buffer to derive filter counts, the visible rows, the
 * inspector and header text, then publish the result outside the lock. UI hits are queued onto the
 * executor, change the interaction state, and either rebuild, copy an event dump to the clipboard,
 * or send a diagnostics bundle; after close, event, hit and rebuild calls return without doing
 * anything.
 */
import com.badlogic.gdx.Gdx;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import xyz.torravia.multi.control.CommandOrigin;
import xyz.torravia.multi.control.FleetEvent;
import xyz.torravia.multi.endpoint.HostEndpointSettings;
import xyz.torravia.multi.fleet.FleetControlPlane;
import xyz.torravia.multi.fleet.FleetEventLog;
import xyz.torravia.multi.link.LinkEndpoint;
import xyz.torravia.multi.link.UrlConnectionLinkHttp;
import xyz.torravia.multi.telemetry.CloudflareDiagnosticsPusher;
import xyz.torravia.multi.telemetry.CloudflareEdgeProbe;
import xyz.torravia.multi.telemetry.FleetTracer;
import xyz.torravia.multi.telemetry.TraceContext;
import xyz.torravia.multi.ui.fleet.FleetRootStage;
import xyz.torravia.multi.ui.fleet.model.FleetTone;
import xyz.torravia.multi.ui.fleet.model.TerminalLogRow;
import xyz.torravia.multi.ui.fleet.model.TerminalLogsViewState;
import xyz.torravia.multi.ui.fleet.shell.SidebarRenderer;
import xyz.torravia.multi.ui.fleet.widgets.FleetCanvas;

/**
 * Ring buffer (max 500 events) of {@link FleetEventLog} events with their NDJSON lines and
 * pre-formatted terminal rows.
 *
 * <p>Every trace row carries the exact NDJSON payload as {@link TerminalLogRow#rawJsonBlock}.
 * Exception rows additionally get {@link TerminalLogRow#stackLines} extracted from the
 * {@code stackTrace} attr so the view renders the Java stacktrace inline and the
 * RAW JSON inspector shows the complete dump (NDJSON + full stacktrace).</p>
 *
 * <p>Every hit handler is deferred via {@link #executor}.</p>
 */
final class TerminalLogStore implements AutoCloseable {

    /** Hard cap on the in-memory ring buffer. */
    static final int MAX_BUFFER = 500;

    /**
     * Cap on stack lines kept per row for inline display; lines beyond the fourteenth stay only in
     * the raw dump.
     */
    private static final int MAX_INLINE_STACK_LINES = 14;
    /**
     * Cap on inspector lines after wrapping, so one long NDJSON line can use several of these
     * eight slots.
     */
    private static final int MAX_INSPECTOR_LINES    = 8;
    /**
     * Has no zone of its own; formatRow attaches the store's zone on each call.
     */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS", Locale.ROOT);

    private final FleetControlPlane plane;
    private final FleetTracer tracer;
    private final ScheduledExecutorService executor;
    private final FleetRootStage stage;
    private final ZoneId zone;
    /**
     * Held in a field so close can remove the same instance that was registered; evaluating
     * this::onEvent again may yield a different object.
     */
    private final Consumer<FleetEvent> listener;

    /**
     * Guards the ring and every field under "Interaction state"; the atomics below are read
     * without it.
     */
    private final Object lock = new Object();
    /** Ring buffer of parsed + pre-formatted events (max 500). */
    private final ArrayDeque<Entry> ring = new ArrayDeque<>(MAX_BUFFER);

    /**
     * Incremented once per built view state, so the first state published carries 2.
     */
    private final AtomicLong revision = new AtomicLong(1L);
    /**
     * Set while a rebuild task is queued, so a burst of events schedules only one rebuild at a
     * time.
     */
    private final AtomicBoolean rebuildQueued = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);

    // Interaction state, guarded by lock.
    private boolean paused;
    /**
     * Only the value 1 selects the run-log view; any other value leaves the stdout lines empty.
     */
    private int viewMode = 0;
    /**
     * Bit position into Entry.filterMask, 0 to 4, matching the chip order in rebuildAndPublish.
     */
    private int activeFilter = 0;
    /**
     * Null means the inspector falls back to the newest visible row.
     */
    private String selectedEventId;
    // 0 = idle, 1 = sending, 2 = sent, 3 = sent via edge fallback, 4 = failed
    private int pushStatus = 0;
    private String pushStatusBanner = "";
    /**
     * Shown in the header until some event or push result carries a colo value; clearing the
     * buffer keeps it.
     */
    private String lastCfColo = "—";

    /**
     * Holds one event with everything derived from it, so rebuilds never reformat or reclassify.
     */
    private static final class Entry {
        final FleetEvent event;
        final TerminalLogRow row;
        /** NDJSON line as produced by FleetEventLog.toLine. */
        final String rawNdjson;
        /**
         * Output of computeFilterMask, stored so rebuilds only test bits.
         */
        final int filterMask;

        Entry(FleetEvent event, TerminalLogRow row, String rawNdjson, int filterMask) {
            this.event = event;
            this.row = row;
            this.rawNdjson = rawNdjson;
            this.filterMask = filterMask;
        }
    }

    /**
     * The listener is registered before the history load is queued, so events that arrive in
     * between are buffered and later merged without duplicates; an executor is required whenever
     * the plane has an event log.
     */
    TerminalLogStore(FleetControlPlane plane, FleetTracer tracer, ScheduledExecutorService executor,
                     FleetRootStage stage, ZoneId zone) {
        this.plane = plane;
        this.tracer = tracer;
        this.executor = executor;
        this.stage = stage;
        // A null zone falls back to the JVM default for the timestamps.
        this.zone = zone != null ? zone : ZoneId.systemDefault();
        this.listener = this::onEvent;
        if (plane != null && plane.eventLog() != null) {
            plane.eventLog().addListener(listener);
            executor.execute(this::hydrateInitialEvents);
        }
    }

    /**
     * Replaces whatever the listener has buffered with the log's existing events followed by live
     * ones, then publishes once; it skips all work if the store closed before the task ran.
     */
    private void hydrateInitialEvents() {
        if (closed.get() || plane == null || plane.eventLog() == null) return;
        List<FleetEvent> initial = plane.eventLog().read(0L, MAX_BUFFER);
        synchronized (lock) {
            // The listener may already have buffered events that this read holds too; the history
            // goes first and those follow it, once each.
            List<Entry> live = new ArrayList<>(ring);
            // Every kept entry is rebuilt through appendLocked, so the cap and the colo tracking
            // apply to the merged list as well.
            ring.clear();
            for (int i = 0; i < initial.size(); i++) appendLocked(initial.get(i));
            // Duplicates are found with FleetEvent equality, comparing each buffered event against
            // the whole history list.
            for (Entry en : live) if (!initial.contains(en.event)) appendLocked(en.event);
        }
        rebuildAndPublish();
    }

    /**
     * Runs on whatever thread the event log notifies from. Pausing only stops automatic rebuilds:
     * events are still appended, so resuming shows everything that came in meanwhile.
     */
    private void onEvent(FleetEvent event) {
        if (event == null || closed.get()) return;
        boolean shouldSchedule;
        synchronized (lock) {
            appendLocked(event);
            shouldSchedule = !paused;
        }
        if (shouldSchedule && rebuildQueued.compareAndSet(false, true)) {
            // The flag is cleared before the rebuild starts, so an event landing during the
            // rebuild queues a new one and is not lost.
            executor.execute(() -> { rebuildQueued.set(false); rebuildAndPublish(); });
        }
    }

    /**
     * Must be called with lock held. Evicts the oldest entries first, so the ring never exceeds
     * MAX_BUFFER after the add.
     */
    private void appendLocked(FleetEvent e) {
        if (e == null) return;
        while (ring.size() >= MAX_BUFFER) ring.removeFirst();

        // A side effect of appending: the most recent non-empty cfColo attribute becomes the
        // header's edge value.
        Object coloObj = e.attrs().get("cfColo");
        if (coloObj != null && !String.valueOf(coloObj).isEmpty()) {
            lastCfColo = String.valueOf(coloObj);
        }

        String ndjson = FleetEventLog.toLine(e);
        TerminalLogRow row = formatRow(e, ndjson, zone);
        int mask = computeFilterMask(e);
        ring.addLast(new Entry(e, row, ndjson, mask));
    }

    /**
     * Bitmask of the filter categories this event belongs to, one bit per chip:
     * ALL, EXCEPTIONS/WARN/ERR, KERNEL/SAFEPOINT, HTTP/CF-RAY, LOGIN/SLOT.
     */
    static int computeFilterMask(FleetEvent e) {
        // Bits follow chip order: 1 ALL, 2 exceptions, 4 kernel, 8 HTTP, 0x10 login; the rebuild
        // counts use bit f for chip f.
        int mask = 1; // ALL
        String lvl = e.level() != null ? e.level() : "INFO";
        String out = e.outcome() != null ? e.outcome() : "OK";
        // A missing level counts as INFO and a missing outcome as OK. Any other outcome marks an
        // event as a problem even at INFO, for example INFO with outcome FAILED.
        if ("ERROR".equalsIgnoreCase(lvl) || "WARN".equalsIgnoreCase(lvl)
                || !"OK".equalsIgnoreCase(out) || e.attrs().containsKey("stackTrace")) {
            mask |= 2; // EXCEPTIONS / WARN / ERR
        }
        FleetEvent.Kind k = e.kind();
        String name = e.name() != null ? e.name() : "";
        // A LINK event named "link.x" at WARN on slot 2 gets 1|2|8|0x10, which is 27; it is not in
        // this group.
        if (k == FleetEvent.Kind.COMMAND || k == FleetEvent.Kind.PATCH || k == FleetEvent.Kind.ALERT
                || name.startsWith("kernel.") || name.startsWith("slot.")) {
            mask |= 4; // KERNEL / SAFEPOINT
        }
        if (k == FleetEvent.Kind.LINK || name.startsWith("link.") || name.startsWith("sync.")
                || e.attrs().containsKey("cfRay") || e.attrs().containsKey("httpStatus")) {
            mask |= 8; // HTTP / CF-RAY
        }
        // Slot 0 and below mean the host, so only real slots set the login bit.
        if (k == FleetEvent.Kind.LOGIN || name.startsWith("login.") || e.slot() > 0) {
            mask |= 0x10; // LOGIN / SLOT
        }
        return mask;
    }

    /**
     * Flat single-line summary + the full Java stacktrace extracted from the
     * {@code stackTrace} attr. The stacktrace is rendered inline under the trace row
     * and dumped in full (NDJSON + stacktrace) by the RAW JSON inspector.
     */
    static TerminalLogRow formatRow(FleetEvent e, String rawNdjson, ZoneId zone) {
        // Formats epoch milliseconds in the store's zone, giving something like "14:03:07.045".
        String timeStr = TIME_FMT.withZone(zone).format(Instant.ofEpochMilli(e.atMs()));
        // Uppercasing here means the DANGER/WARN tone test below also matches lowercase levels.
        String lvl = e.level() != null ? e.level().toUpperCase(Locale.ROOT) : "INFO";
        // Ids are cut to 8 characters; a missing id becomes the word "root".
        String trc8 = shortHex(e.traceId(), 8);
        String spn8 = shortHex(e.spanId(), 8);
        String par8 = shortHex(e.parentSpanId(), 8);

        Object thrObj = e.attrs().get("thread");
        // Without a thread attribute the lowercase command origin name stands in.
        String thr = thrObj != null ? String.valueOf(thrObj) : e.origin().name().toLowerCase(Locale.ROOT);
        String slotStr = e.slot() > 0 ? "slot#" + e.slot() : "host";
        String spanName = (e.name() != null && !e.name().isEmpty()) ? e.name() : e.kind().name().toLowerCase(Locale.ROOT);
        String outcome = e.outcome() != null ? e.outcome() : "OK";

        StringBuilder sb = new StringBuilder(192);
        sb.append('[').append(timeStr).append("] ")
          .append('[').append(padRight(lvl, 5)).append("] ");
        sb.append("[trc:").append(trc8).append(" spn:").append(spn8);
        // The parent arrow appears only when shortHex produced a real id, so root spans show just
        // trace and span.
        if (!"root".equals(par8)) sb.append("<-").append(par8);
        sb.append("] ");
        sb.append("[").append(thr).append(" · ").append(slotStr).append("] ");
        sb.append(spanName).append(" (").append(outcome).append(", ").append(e.durationMs()).append("ms)");
        // The summary is left out when it repeats the span name, to save width.
        if (e.summary() != null && !e.summary().isEmpty() && !e.summary().equals(spanName)) {
            sb.append(" — ").append(e.summary());
        }
        appendInlineAttrs(sb, e.attrs());

        Object stackObj = e.attrs().get("stackTrace");
        String stackStr = stackObj != null ? String.valueOf(stackObj) : null;
        String[] stackLines = splitStackLines(stackStr, MAX_INLINE_STACK_LINES);

        // Pre-sizes for the NDJSON plus the stack text, with slack for the separator header.
        StringBuilder rawDump = new StringBuilder(
                rawNdjson.length() + (stackStr != null ? stackStr.length() + 48 : 0));
        rawDump.append(rawNdjson);
        if (stackStr != null && !stackStr.isEmpty()) {
            rawDump.append("\n--- FULL JAVA STACKTRACE ---\n").append(stackStr);
        }

        FleetTone tone = "ERROR".equals(lvl) ? FleetTone.DANGER
                : "WARN".equals(lvl) ? FleetTone.WARN : FleetTone.INFO;

        return new TerminalLogRow(e.eventId(), e.traceId(), e.spanId(), e.parentSpanId(),
                lvl, e.kind().name(), e.slot(), clipDisplayLine(sb.toString(), 124),
                stackLines, rawDump.toString(), tone);
    }

    /**
     * Appends "{k=v, ...}" in the map's own iteration order. The length check comes after each
     * pair, so one long value can overrun 116; the final clip to 124 then trims it.
     */
    private static void appendInlineAttrs(StringBuilder sb, Map<String, Object> attrs) {
        if (attrs == null || attrs.isEmpty()) return;
        boolean any = false;
        for (Map.Entry<String, Object> en : attrs.entrySet()) {
            String k = en.getKey();
            if ("stackTrace".equals(k) || "thread".equals(k)) continue; // rendered separately
            if (!any) { sb.append(" {"); any = true; } else { sb.append(", "); }
            sb.append(k).append('=').append(en.getValue());
            // For example, at 110 characters a pair adding 20 makes 130, which gets "..." and ends
            // the loop; the closing brace still follows.
            if (sb.length() > 116) { sb.append("..."); break; }
        }
        if (any) sb.append('}');
    }

    /**
     * Normalises CRLF, expands tabs to four spaces and keeps only the first maxLines lines, each
     * clipped to 124. String.split drops trailing empty lines, and blank input gives an empty
     * array.
     */
    private static String[] splitStackLines(String stackTrace, int maxLines) {
        if (stackTrace == null || stackTrace.trim().isEmpty()) return new String[0];
        String[] raw = stackTrace.replace("\r\n", "\n").split("\n");
        int count = Math.min(raw.length, maxLines);
        String[] out = new String[count];
        for (int i = 0; i < count; i++) {
            out[i] = clipDisplayLine(raw[i].replace("\t", "    "), 124);
        }
        return out;
    }

    /**
     * Hard-wraps each line at widthChars with no word breaks, and stops once maxLines pieces
     * exist. For example, a 300-character line at width 118 becomes pieces of 118, 118 and 64.
     */
    private static String[] wrapInspectorLines(String rawBlock, int widthChars, int maxLines) {
        if (rawBlock == null || rawBlock.trim().isEmpty()) return new String[0];
        String[] lines = rawBlock.replace("\r\n", "\n").split("\n");
        List<String> wrapped = new ArrayList<>(maxLines);
        for (int i = 0; i < lines.length && wrapped.size() < maxLines; i++) {
            String clean = lines[i].replace("\t", "    ");
            if (clean.length() <= widthChars) {
                wrapped.add(clean);
            } else {
                for (int pos = 0; pos < clean.length() && wrapped.size() < maxLines;) {
                    int end = Math.min(clean.length(), pos + widthChars);
                    wrapped.add(clean.substring(pos, end));
                    pos = end;
                }
            }
        }
        return wrapped.toArray(new String[0]);
    }

    /**
     * The result is at most maxChars long: a 130-character line with a limit of 124 becomes 121
     * characters plus "...".
     */
    private static String clipDisplayLine(String s, int maxChars) {
        if (s == null) return "";
        if (s.length() <= maxChars) return s;
        return s.substring(0, maxChars - 3) + "...";
    }

    /**
     * For example, "0123456789ab" becomes "01234567", while ids of 8 characters or fewer pass
     * through unchanged.
     */
    private static String shortHex(String id, int len) {
        if (id == null || id.isEmpty()) return "root";
        return id.length() <= len ? id : id.substring(0, len);
    }

    /**
     * Pads the level to a fixed width, so "INFO" becomes "INFO " and matches "ERROR"; longer
     * strings are returned as they are.
     */
    private static String padRight(String s, int n) {
        if (s.length() >= n) return s;
        StringBuilder b = new StringBuilder(n);
        b.append(s);
        while (b.length() < n) b.append(' ');
        return b.toString();
    }

    /** Hit dispatch, deferred to the store executor. */
    void handleHit(FleetCanvas.HitBox hb) {
        if (hb == null || closed.get()) return;
        executor.execute(() -> {
            switch (hb.kind) {
                case 198: // copy raw
                    copySelectedOrLatestToClipboard();
                    break;
                case 199: // push to Cloudflare
                    triggerCloudflarePush();
                    break;
                case 195: // toggle follow
                    // Rebuilds run even while paused when a hit triggers them; paused only
                    // suppresses the event-driven rebuilds queued in onEvent.
                    synchronized (lock) { paused = !paused; }
                    rebuildAndPublish();
                    break;
                case 194: // set view
                    synchronized (lock) { viewMode = hb.intArg; }
                    rebuildAndPublish();
                    break;
                case 193: // set filter
                    synchronized (lock) { activeFilter = hb.intArg; }
                    rebuildAndPublish();
                    break;
                case 196: // clear buffer
                    // Only the events and selection go; the last colo, push status and banner stay
                    // as they were.
                    synchronized (lock) { ring.clear(); selectedEventId = null; }
                    rebuildAndPublish();
                    break;
                case 197: // select event
                    synchronized (lock) { selectedEventId = hb.strArg; }
                    rebuildAndPublish();
                    break;
                case 200: // close inspector
                    synchronized (lock) { selectedEventId = null; }
                    rebuildAndPublish();
                    break;
                case 192: // refresh
                    rebuildAndPublish();
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * The target is picked under the lock and the clipboard is written outside it. The footer
     * confirmation appears even when no clipboard is available, and with an empty ring the
     * placeholder text is copied.
     */
    private void copySelectedOrLatestToClipboard() {
        String textToCopy;
        synchronized (lock) {
            Entry target = findSelectedOrLatestErrorLocked();
            textToCopy = target != null ? target.row.rawJsonBlock : "No trace events in buffer.";
        }
        if (Gdx.app != null && Gdx.app.getClipboard() != null) {
            Gdx.app.getClipboard().setContents(textToCopy);
        }
        SidebarRenderer.showFooterStatus("Đã chép Raw Stacktrace + JSON", System.currentTimeMillis() + 5000L);
    }

    /**
     * A status of 1 under the lock lets only one push run at a time. Events are copied as a
     * snapshot so the network work runs without the lock. The first rebuild shows the sending
     * banner before the blocking calls on the executor thread.
     */
    private void triggerCloudflarePush() {
        List<FleetEvent> snapshotEvents;
        synchronized (lock) {
            if (pushStatus == 1) return;
            pushStatus = 1;
            pushStatusBanner = "SENDING RAW TRACE + STACKTRACE + RUNLOG TAIL TO CLOUDFLARE...";
            snapshotEvents = new ArrayList<>(ring.size());
            for (Entry en : ring) snapshotEvents.add(en.event);
        }
        rebuildAndPublish();

        long nowMs = System.currentTimeMillis();
        String webBase = HostEndpointSettings.current().webBase(LinkEndpoint.production().webBase());
        String bearer = null;
        String activeTrace = TraceContext.lastTraceId();
        List<String> runLogTail = DesktopRunLog.tail(DesktopRunLog.currentLog(), 200);

        CloudflareEdgeProbe.ProbeResult edgeProbe = CloudflareEdgeProbe.probe(webBase, 1500, nowMs);
        UrlConnectionLinkHttp http = new UrlConnectionLinkHttp(5000, 5000);

        // The span records the report id, HTTP status, size and edge headers, and is marked
        // WARN/FAILED when the push does not succeed.
        try (FleetTracer.Span span = tracer.span(FleetEvent.Kind.UI, "ui.diagnostics.push_cloudflare",
                CommandOrigin.USER, null)) {
            CloudflareDiagnosticsPusher.PushResult res = CloudflareDiagnosticsPusher.push(
                    http, webBase, bearer, snapshotEvents, runLogTail, edgeProbe, activeTrace, nowMs);
            span.attr("reportId", res.reportId())
                .attr("httpStatus", res.httpStatus())
                .attr("bundleSizeBytes", res.payloadBytes());
            if (res.cfRay() != null) span.attr("cfRay", res.cfRay());
            if (res.cfColo() != null) span.attr("cfColo", res.cfColo());
            if (!res.ok()) span.level("WARN").outcome("FAILED");

            if (res.ok() && Gdx.app != null && Gdx.app.getClipboard() != null) {
                Gdx.app.getClipboard().setContents(res.clipboardText());
            }

            synchronized (lock) {
                if (res.cfColo() != null) lastCfColo = res.cfColo();
                // Maps the result to a status: 2 for a normal send, 3 when the send used the edge
                // fallback, 4 when it failed.
                pushStatus = res.ok() ? (res.edgeFallback() ? 3 : 2) : 4;
                pushStatusBanner = res.summaryBanner();
            }
            SidebarRenderer.showFooterStatus(
                    res.ok() ? ("Đã gửi CF: " + res.reportId()) : "Lỗi đẩy CF (dùng ZIP)",
                    System.currentTimeMillis() + 6000L);
        } catch (Exception e) {
            synchronized (lock) {
                pushStatus = 4;
                pushStatusBanner = "PUSH FAILED · " + e.getClass().getSimpleName();
            }
        }
        // Runs in both the success and failure paths, so the final banner is always published.
        rebuildAndPublish();
    }

    /**
     * Must be called with lock held. An explicit selection wins, then the newest event with the
     * exception bit, then the newest event of any kind; returns null only when the ring is empty.
     * It ignores the active filter.
     */
    private Entry findSelectedOrLatestErrorLocked() {
        Entry selected = null;
        Entry latestErr = null;
        Entry latestAny = null;
        for (Entry en : ring) {
            latestAny = en;
            if (selectedEventId != null && selectedEventId.equals(en.row.eventId)) selected = en;
            if ((en.filterMask & 2) != 0) latestErr = en;
        }
        return selected != null ? selected : (latestErr != null ? latestErr : latestAny);
    }

    /** Rebuilds the full view model from the ring buffer and publishes it (no-op without a stage). */
    void rebuildAndPublish() {
        if (closed.get() || stage == null) return;
        TerminalLogsViewState nextState;
        synchronized (lock) {
            int[] counts = new int[5];
            List<TerminalLogRow> visible = new ArrayList<>(ring.size());
            List<String> ndjsonList = new ArrayList<>(ring.size());

            for (Entry en : ring) {
                for (int f = 0; f < 5; f++) {
                    if ((en.filterMask & (1 << f)) != 0) counts[f]++;
                }
                // For example, activeFilter 3 tests 1 << 3 = 8, the HTTP / CF-RAY bit.
                if ((en.filterMask & (1 << activeFilter)) != 0) visible.add(en.row);
                ndjsonList.add(clipDisplayLine(en.rawNdjson, 124));
            }

            String[] chips = new String[]{
                    "ALL (" + counts[0] + ")",
                    "EXCEPTIONS / WARN / ERR (" + counts[1] + ")",
                    "KERNEL / SAFEPOINT (" + counts[2] + ")",
                    "HTTP / CF-RAY (" + counts[3] + ")",
                    "LOGIN / SLOT (" + counts[4] + ")"
            };

            // Resolve inspector selection: exact eventId match within the filtered view,
            // fallback = newest filtered row.
            int selIdx = -1;
            TerminalLogRow selRow = null;
            for (int i = 0; i < visible.size(); i++) {
                TerminalLogRow r = visible.get(i);
                if (selectedEventId != null && selectedEventId.equals(r.eventId)) {
                    selIdx = i;
                    selRow = r;
                    break;
                }
            }
            // A selection that is hidden by the filter or has been evicted falls back to the
            // newest visible row, without changing selectedEventId.
            if (selRow == null && !visible.isEmpty()) {
                selIdx = visible.size() - 1;
                selRow = visible.get(selIdx);
            }

            String inspTitle;
            String[] inspLines;
            if (selRow != null) {
                inspTitle = "RAW EVENT & FULL STACKTRACE DUMP · eventId=" + selRow.eventId
                        + " · traceId=" + (selRow.traceId.isEmpty() ? "—" : selRow.traceId);
                inspLines = wrapInspectorLines(selRow.rawJsonBlock, 118, MAX_INSPECTOR_LINES);
            } else {
                inspTitle = "RAW EVENT & FULL STACKTRACE DUMP · Chọn 1 dòng span để xem chi tiết JSON + Stacktrace";
                inspLines = new String[0];
            }

            String[] stdoutLines = new String[0];
            // The run-log tail is read while the lock is held, and only in this mode.
            if (viewMode == 1) { // stdout run-log view
                List<String> tail = DesktopRunLog.tail(DesktopRunLog.currentLog(), 160);
                stdoutLines = new String[tail.size()];
                for (int i = 0; i < tail.size(); i++) stdoutLines[i] = clipDisplayLine(tail.get(i), 124);
            }

            String[] rawNdjsonArr = ndjsonList.toArray(new String[0]);
            String trc = TraceContext.lastTraceId();
            // Trace ids shorter than 8 characters show as a dash rather than a partial id.
            String trcShort = (trc != null && trc.length() >= 8) ? trc.substring(0, 8) : "—";
            String headerStatus = "tty://fleet36 · buf " + ring.size() + "/" + MAX_BUFFER
                    + " · trc " + trcShort + " · edge " + lastCfColo;

            nextState = new TerminalLogsViewState(revision.incrementAndGet(), paused, viewMode, activeFilter,
                    chips, headerStatus, visible, stdoutLines, rawNdjsonArr, selIdx, inspTitle, inspLines,
                    pushStatus, pushStatusBanner);
        }
        stage.publishTerminalLogs(nextState);
    }

    /** Unsubscribes from the event log (safe to call more than once). */
    @Override
    public void close() {
        // The compare-and-set removes the listener only once. The executor is owned elsewhere and
        // is not shut down here.
        if (closed.compareAndSet(false, true) && plane != null && plane.eventLog() != null) {
            plane.eventLog().removeListener(listener);
        }
    }
}
