/*
 * Snapshot of the terminal log view, published through FleetRootStage.publishTerminalLogs and read
 * once per draw. The stage draws the header, filter chips, view buttons, an optional push banner
 * and inspector, then the body viewMode selects; clicks come back as hit boxes of kind 192 to 200.
 */
package xyz.torravia.multi.ui.fleet.model;

import java.util.List;

/** The terminal log view's state. View modes: 0 rows, 1 run-log stdout, 2 raw NDJSON. Push status: 0 idle,
 * 1 sending, 2 sent, 3 sent through the edge fallback, 4 failed. */
public final class TerminalLogsViewState {
    public final long revision;
    public final boolean paused;
    public final int viewMode;
    /**
     * Index into chips of the highlighted chip.
     */
    public final int activeFilter;
    public final String[] chips;
    public final String headerStatus;
    public final List<TerminalLogRow> rows;
    /**
     * Drawn in view mode 1, newest last; rawNdjson is drawn the same way in mode 2.
     */
    public final String[] stdoutLines;
    public final String[] rawNdjson;
    /** Index into {@link #rows} of the inspected row, -1 when none. */
    public final int selectedIndex;
    public final String inspectorTitle;
    /**
     * Drawn only in view mode 0 while selectedIndex is 0 or more.
     */
    public final String[] inspectorLines;
    /**
     * 0 hides the banner entirely.
     */
    public final int pushStatus;
    public final String pushBanner;

    public TerminalLogsViewState(long revision, boolean paused, int viewMode, int activeFilter, String[] chips,
                                 String headerStatus, List<TerminalLogRow> rows, String[] stdoutLines,
                                 String[] rawNdjson, int selectedIndex, String inspectorTitle,
                                 String[] inspectorLines, int pushStatus, String pushBanner) {
        this.revision = revision;
        this.paused = paused;
        this.viewMode = viewMode;
        this.activeFilter = activeFilter;
        this.chips = chips;
        this.headerStatus = headerStatus;
        this.rows = rows;
        this.stdoutLines = stdoutLines;
        this.rawNdjson = rawNdjson;
        this.selectedIndex = selectedIndex;
        this.inspectorTitle = inspectorTitle;
        this.inspectorLines = inspectorLines;
        this.pushStatus = pushStatus;
        this.pushBanner = pushBanner;
    }
}
