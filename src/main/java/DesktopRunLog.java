import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import xyz.torravia.multi.endpoint.HostEndpointSettings;

/** The desktop run log: one {@code nso-<yyyyMMdd-HHmmss>.log} file per run in the log directory.
 *
 * <p>{@link #start} routes System.out/err through a {@link DesktopLogTee}, so everything printed (including
 * the session worker threads' output) also lands in the file, and {@link #note} adds timestamped breadcrumbs.
 * The run header carries machine info ({@link #machineSummary}, captured in {@link #start}); {@link #tail}
 * reads a log back so it can be shown inside the app. Only the newest {@link #KEEP_LOGS} files are kept. */
final class DesktopRunLog {

    /**
     * Number of run-log files kept, counting the one this run just created, because prune runs
     * after the new file exists.
     */
    static final int KEEP_LOGS = 10;
    static final long MAX_LOG_BYTES = 50L * 1024 * 1024;
    /** Timestamp in log file names. */
    static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    private static final DateTimeFormatter LINE_TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    private static final String PREFIX = "nso-";
    private static final String SUFFIX = ".log";

    /**
     * These fields are written by start and recordGl and read from other threads (the in-app log
     * view, session workers), so they are volatile.
     */
    private static volatile Path logDir;
    private static volatile Path logFile;
    private static volatile String machineInfo = "";
    private static volatile String glInfo = "GL: (chưa có - cửa sổ đầu chưa tạo context)";

    private DesktopRunLog() {}

    // --- static helpers -------------------------------------------------------------------------

    /** Default run-log directory: {@code <host data dir>/logs}. */
    static Path defaultLogDir() {
        return HostEndpointSettings.current().resolveDataDir(Path.of(System.getProperty("user.home")))
                .resolve("logs");
    }

    /** The app version from {@code nso-desktop-build.properties}, or {@code "unknown"} if unreadable. */
    static String appVersion() {
        // The properties file is looked up on the classpath. A missing resource, an unreadable
        // stream, or a malformed escape (load throws IllegalArgumentException) all yield "unknown"
        // instead of failing startup.
        try (InputStream in = DesktopRunLog.class.getClassLoader()
                .getResourceAsStream("nso-desktop-build.properties")) {
            if (in == null) return "unknown";
            Properties p = new Properties();
            p.load(in);
            return p.getProperty("version", "unknown").trim();
        } catch (IOException | RuntimeException e) {
            return "unknown";
        }
    }

    // --- run log --------------------------------------------------------------------------------

    /** Create a new run-log file, capture machine info, prune old files, and route {@code System.out}/err
     * through a {@link DesktopLogTee} so everything printed also lands in the file. Returns the file, or null
     * if it can't be opened (the game still runs; the run log is diagnostic). */
    static Path start(Path dir, String edition, int sessionCount) {
        String env = HostEndpointSettings.current().environment();
        // This is built before the file is opened, so the header is still printed to the console
        // when no log file can be created.
        machineInfo = "NSO Classic Native " + appVersion() + " | edition " + edition + " (" + sessionCount
                + " phiên) | env " + env
                + " | " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
                + System.getProperty("os.arch") + " | Java " + System.getProperty("java.version") + " ("
                + System.getProperty("java.vendor") + ", " + System.getProperty("java.home") + ")"
                + " | pid " + ProcessHandle.current().pid();
        logDir = dir;
        try {
            Files.createDirectories(dir);
            // nso-<yyyyMMdd-HHmmss>.log; a same-second collision gets a numbered suffix.
            Path file = createLogFile(dir, LocalDateTime.now());
            // Permissions are narrowed after creation and only on POSIX filesystems. Elsewhere
            // ownerOnly silently does nothing.
            ownerOnly(dir, "rwx------");
            ownerOnly(file, "rw-------");
            // Pruning happens after the new file exists and passes it as current, so this run's
            // file is never deleted.
            prune(dir, KEEP_LOGS, file);
            // One shared file sink for both stdout and stderr.
            DesktopLogTee.FileSink sink = new DesktopLogTee.FileSink(Files.newOutputStream(file,
                    StandardOpenOption.APPEND));
            Charset charset = consoleCharset();
            // Autoflush means each println reaches the tee, and so the file, without waiting for a
            // buffer to fill.
            PrintStream out = new PrintStream(new DesktopLogTee(System.out, sink), true, charset);
            PrintStream err = new PrintStream(new DesktopLogTee(System.err, sink), true, charset);
            System.setOut(out);
            System.setErr(err);
            // logFile is set only once the streams are redirected. If anything above throws, it
            // stays null and callers see "(none)".
            logFile = file;
        } catch (IOException | RuntimeException e) {
            System.err.println("[run-log] could not open a log file under " + dir + ": " + e);
        }
        // These run outside the try, so the header and log path reach the console whether or not
        // the file opened.
        note(machineInfo);
        note("log: " + (logFile == null ? "(none)" : logFile));
        return logFile;
    }

    /** Append a timestamped manager breadcrumb into the run log. */
    static void note(String line) {
        System.out.println("[run " + LocalDateTime.now().format(LINE_TIME) + "] " + line);
    }

    /**
     * Log the GL renderer/vendor/version for a slot's context; slot 1's is kept for {@link #machineInfo()}.
     */
    static void recordGl(int slot, String renderer, String vendor, String version) {
        String line = "GL renderer=" + renderer + " | vendor=" + vendor + " | version=" + version;
        if (slot == 1) glInfo = line; // slot 1 is the window context
        note("phiên " + slot + " " + line);
    }

    /** Machine info captured at startup (the run-log header). */
    static String machineSummary() {
        return machineInfo;
    }

    /** The full machine info: host info plus the GL info of the first context. */
    static String machineInfo() {
        return machineInfo + System.lineSeparator() + glInfo;
    }

    // --- diagnosis helpers ----------------------------------------------------------------------

    /** The run-log directory; null until {@link #start}. */
    static Path logDir() {
        return logDir;
    }

    /** The log file this run writes to; null until {@link #start} opens one. */
    static Path currentLog() {
        return logFile;
    }

    /** Newest log file besides {@code except} (the previous run's), or null. */
    static Path previousLog(Path dir, Path except) {
        // logs is oldest-first, so scanning from the end returns the newest file that is not
        // except.
        List<Path> logs = listLogs(dir);
        for (int i = logs.size() - 1; i >= 0; i--) {
            if (!logs.get(i).equals(except)) return logs.get(i);
        }
        return null;
    }

    /** Up to the last {@code n} lines of {@code file}; never throws. */
    static List<String> tail(Path file, int n) {
        if (file == null) return List.of("(không có tệp log)");
        // Flushing first pushes this run's pending output into the file before it is read back.
        System.out.flush();
        System.err.flush();
        try {
            byte[] bytes = Files.readAllBytes(file);
            // The tee copies the console's bytes, so the file is in the console charset, not UTF-8.
            // The -1 limit keeps trailing empty strings. A file ending in a newline yields a final
            // empty line, and that line counts toward n.
            String[] lines = new String(bytes, consoleCharset()).split("\r?\n", -1);
            // For example, 5 lines with n = 3 gives from = 2, which returns lines 2, 3 and 4. With
            // n = 0, from equals the length and the result is empty.
            int from = Math.max(0, lines.length - n);
            List<String> out = new ArrayList<>(lines.length - from);
            for (int i = from; i < lines.length; i++) out.add(lines[i]);
            return out;
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            return List.of("(không đọc được log " + file + ": " + e + ")");
        }
    }

    // --- rolling log directory ------------------------------------------------------------------

    /** Create a new log file. Names sort chronologically; a same-second collision gets {@code -2}, etc. */
    static Path createLogFile(Path dir, LocalDateTime now) throws IOException {
        String stamp = now.format(FILE_TIME);
        Path file = dir.resolve(PREFIX + stamp + SUFFIX);
        // The base name is tried first, then -2 through -50. The 51st collision rethrows
        // FileAlreadyExistsException.
        for (int i = 2; ; i++) {
            try {
                // createFile fails if the name exists, so a log from another run in the same
                // second is never reused or overwritten.
                return Files.createFile(file);
            } catch (FileAlreadyExistsException e) {
                if (i > 50) {
                    throw e;
                }
                file = dir.resolve(PREFIX + stamp + "-" + i + SUFFIX);
            }
        }
    }

    /** {@code nso-*.log} files in {@code dir}, oldest-first (by stamp, then by same-second number). */
    static List<Path> listLogs(Path dir) {
        if (dir == null || !Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> {
                        String name = p.getFileName().toString();
                        // The isRegularFile check leaves out directories and other entries whose
                        // names happen to match.
                        return name.startsWith(PREFIX) && name.endsWith(SUFFIX) && Files.isRegularFile(p);
                    })
                    // Plain name order puts nso-<stamp>-2.log before nso-<stamp>.log ('-' < '.') and -10
                    // before -2, so a same-second name sorts after its base name and by its number.
                    .sorted(Comparator.comparing((Path p) -> stampOf(p.getFileName().toString()))
                            .thenComparingInt(p -> p.getFileName().toString().length())
                            .thenComparing(p -> p.getFileName().toString()))
                    .collect(Collectors.toList());
        } catch (IOException | RuntimeException e) {
            return List.of();
        }
    }

    /** The name up to the end of its {@link #FILE_TIME} stamp. */
    private static String stampOf(String name) {
        return name.substring(0, Math.min(name.length(), PREFIX.length() + "yyyyMMdd-HHmmss".length()));
    }

    /** Keep the newest {@code keep} log files (never deleting {@code current}). */
    static void prune(Path dir, int keep, Path current) {
        List<Path> logs = listLogs(dir);
        // For example, 12 logs with keep 10 gives excess 2, and the two oldest files are deleted.
        // If excess is zero or negative, nothing is deleted.
        int excess = logs.size() - keep;
        for (int i = 0; i < logs.size() && excess > 0; i++) {
            Path p = logs.get(i);
            if (p.equals(current)) {
                continue;
            }
            try {
                Files.deleteIfExists(p);
                // A failed delete does not count down excess, so the next older file is tried in
                // its place.
                excess--;
            } catch (IOException | RuntimeException e) {
                System.err.println("[run-log] could not delete old log " + p + ": " + e);
            }
        }
    }

    private static void ownerOnly(Path p, String perms) {
        try {
            Files.setPosixFilePermissions(p, PosixFilePermissions.fromString(perms));
        } catch (UnsupportedOperationException | IOException | SecurityException ignored) {
        }
    }

    /** The console's charset ({@code sun.stdout.encoding}), else the platform default. */
    private static Charset consoleCharset() {
        // If the property is absent, empty, or names an unknown charset, the platform default is
        // used.
        String name = System.getProperty("sun.stdout.encoding");
        try {
            if (name != null && !name.isEmpty()) {
                return Charset.forName(name);
            }
        } catch (RuntimeException ignored) {
        }
        return Charset.defaultCharset();
    }
}
