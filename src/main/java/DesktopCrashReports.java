/*
 * Writes what is known of an earlier JVM crash into the current run log: the crash file's path,
 * each non-empty '#' line from the head of its text, and the previous run's log path.
 */
import java.nio.file.Path;

/** Puts what is known of an earlier native crash into this run's log. */
final class DesktopCrashReports {
    private DesktopCrashReports() {
    }

    static void reportNativeCrash(Path file, String text, Path previousLog) {
        DesktopRunLog.note("native crash found from an earlier run: " + file);
        // The JVM's summary sits in the header's '#' lines: the signal, the problematic frame and the JRE.
        for (String line : text.split("\r?\n")) {
            // Blank lines before or between header lines are skipped, but the first other line
            // ends the scan, so '#' lines further down the file are never logged.
            if (!line.startsWith("#")) {
                if (line.isBlank()) continue;
                break;
            }
            String summary = line.substring(1).trim();
            if (!summary.isEmpty()) DesktopRunLog.note("  crash: " + summary);
        }
        DesktopRunLog.note("  previous run log: " + (previousLog == null ? "(none)" : previousLog));
    }
}
