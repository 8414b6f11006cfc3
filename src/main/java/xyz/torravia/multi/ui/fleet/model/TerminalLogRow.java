/*
 * Holds one log event formatted for the stage's row view: a display line coloured by its tone,
 * indented stack lines below it, and identifiers and a raw block for other readers. Each row is 15
 * high per line, counting one line plus stackLines.length.
 */
package xyz.torravia.multi.ui.fleet.model;

/** One pre-formatted row of the terminal log view. */
public final class TerminalLogRow {
    public final String eventId;
    /** Empty, never null, when the event has no trace. */
    public final String traceId;
    public final String spanId;
    public final String parentSpanId;
    public final String level;
    public final String kind;
    public final int slot;
    public final String line;
    /**
     * Must not be null, since the stage reads its length for every visible row; an empty array
     * gives a one-line row.
     */
    public final String[] stackLines;
    /** The event's NDJSON line, followed by its full stack trace when it has one. */
    public final String rawJsonBlock;
    public final FleetTone tone;

    public TerminalLogRow(String eventId, String traceId, String spanId, String parentSpanId, String level,
                          String kind, int slot, String line, String[] stackLines, String rawJsonBlock,
                          FleetTone tone) {
        this.eventId = eventId;
        this.traceId = traceId == null ? "" : traceId;
        this.spanId = spanId;
        this.parentSpanId = parentSpanId;
        this.level = level;
        this.kind = kind;
        this.slot = slot;
        this.line = line;
        this.stackLines = stackLines;
        this.rawJsonBlock = rawJsonBlock;
        this.tone = tone;
    }
}
