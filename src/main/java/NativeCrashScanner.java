import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Finds JVM crash files ({@code hs_err_pid*.log}) that may belong to this app and reports them.
 *  Runs once, in the background.
 *
 *  <p>A fatal JVM crash writes its report to disk and exits without running any app code, so the
 *  crash is picked up on the next launch instead.
 *
 *  <p>A candidate is reported only if it:
 *  <ol>
 *    <li>matches {@code hs_err_pid*.log} (the JVM's fixed naming),</li>
 *    <li>was modified within {@link #MAX_AGE_MS},</li>
 *    <li>contains one of the {@link #MARKERS} in its text, and</li>
 *    <li>has not been handled before ({@code .reported} records a path|mtime key per file).</li>
 *  </ol>
 *  Files are never deleted. */
final class NativeCrashScanner {

  static final String REPORTED = ".reported";
  /** Text fragments that identify a crash file as belonging to this app. */
  static final String[] MARKERS = {"DesktopLauncher", "core-universes-"};
  /** Crash files older than this (14 days) are ignored and dropped from the handled record. */
  static final long MAX_AGE_MS = 14L * 24 * 60 * 60 * 1000;
  /** Upper bound on how much of a crash file we read. */
  static final int MAX_READ_BYTES = 4 * 1024 * 1024;

  private NativeCrashScanner() {}

  /** Scan in the background and report any new JVM crash files. Never throws — launch must not be
   *  affected. No-op when there is no log dir (null). */
  static void startInBackground(Path logDir, Path currentLog) {
    if (logDir == null) return;
    Thread t = new Thread(() -> {
      try {
        // The previous run's log, passed along with each report for cross-reference.
        Path previous = DesktopRunLog.previousLog(logDir, currentLog);
        for (Found f : scan(candidateDirs(), logDir.resolve(REPORTED), System.currentTimeMillis()))
          DesktopCrashReports.reportNativeCrash(f.file, f.text, previous);
      } catch (Throwable e) {
        System.err.println("[crash] native crash scan failed: " + e);
      }
    }, "nso-native-crash-scan");
    // As a daemon thread, it never delays JVM exit, but the scan may be cut off.
    t.setDaemon(true);
    t.start();
  }

  /** Directories likely to hold JVM crash files (deduplicated, normalized): the working dir, the
   *  launcher dir and its {@code app} dir, the launcher's parent's {@code app} dir, the system temp
   *  dir, and {@code user.home}. */
  static List<Path> candidateDirs() {
    Set<Path> dirs = new LinkedHashSet<>();
    addDir(dirs, System.getProperty("user.dir"));
    String appPath = System.getProperty("jpackage.app-path");
    if (appPath != null && !appPath.isBlank()) {
      // toAbsolutePath comes first so that a bare file name still has a parent.
      Path launcherDir = Path.of(appPath).toAbsolutePath().getParent();
      if (launcherDir != null) {
        dirs.add(launcherDir.normalize());
        dirs.add(launcherDir.resolve("app").normalize());
        Path parent = launcherDir.getParent();
        if (parent != null) dirs.add(parent.resolve("app").normalize());
      }
    }
    addDir(dirs, System.getProperty("java.io.tmpdir"));
    addDir(dirs, System.getProperty("user.home"));
    return new ArrayList<>(dirs);
  }

  private static void addDir(Set<Path> dirs, String dir) {
    if (dir != null && !dir.isBlank()) {
      // An invalid path string is skipped instead of failing the whole list.
      try { dirs.add(Path.of(dir).toAbsolutePath().normalize()); } catch (RuntimeException ignored) {}
    }
  }

  /** A crash file selected for reporting, with its already-read text (handed to
   *  {@link DesktopCrashReports#reportNativeCrash} so the file isn't read twice). */
  static final class Found {
    final Path file;
    final String text;
    Found(Path file, String text) { this.file = file; this.text = text; }
  }

  /** Scan {@code dirs} for crash files to report: new (key not in {@code reportedFile}), recent
   *  (mtime within {@link #MAX_AGE_MS}), and markered as ours. Returns results oldest-first and
   *  rewrites {@code reportedFile} with the keys of every previously handled file still present
   *  plus every recent file checked in this scan, so each file is judged only once while the
   *  record stays bounded. */
  static List<Found> scan(List<Path> dirs, Path reportedFile, long nowMs) {
    Set<String> handled = readHandled(reportedFile);
    Set<String> keep = new LinkedHashSet<>();
    List<Found> found = new ArrayList<>();
    Set<Path> seen = new LinkedHashSet<>();
    for (Path dir : dirs) {
      if (!Files.isDirectory(dir)) continue;
      try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "hs_err_pid*.log")) {
        for (Path file : files) {
          Path real = file.toAbsolutePath().normalize();
          // The seen set drops a file reached through two listed dirs, such as a working dir equal
          // to the launcher dir, and isRegularFile skips directories matching the pattern.
          if (!seen.add(real) || !Files.isRegularFile(real)) continue;
          long modified = Files.getLastModifiedTime(real).toMillis();
          // The mtime in the key means a crash file rewritten under the same pid name is judged
          // again.
          String key = real + "|" + modified;
          // A handled key stays recorded whatever its age, as long as the file is still on disk.
          // Keys of vanished files drop out because keep is rebuilt from what this scan sees.
          if (handled.contains(key)) { keep.add(key); continue; }
          if (nowMs - modified > MAX_AGE_MS) continue; // too old to report
          // The key is recorded before reading, so files that are not ours are also never read
          // again.
          keep.add(key);
          String text = readHead(real);
          if (isOurs(text)) found.add(new Found(real, text));
        }
      } catch (IOException | RuntimeException e) {
        // A read failure ends the rest of this dir. Keys already in keep are still written.
        System.err.println("[crash] cannot scan " + dir + " for hs_err files: " + e);
      }
    }
    // The record is written before anything is reported, so a failed report is not retried on the
    // next launch.
    writeHandled(reportedFile, keep);
    // A file that vanished since listing sorts first, with mtime 0.
    found.sort((a, b) -> Long.compare(modifiedOrZero(a.file), modifiedOrZero(b.file)));
    return found;
  }

  /** Recognized as ours when any of the {@link #MARKERS} appears anywhere in its text. */
  static boolean isOurs(String hsErrText) {
    for (String m : MARKERS) if (hsErrText.contains(m)) return true;
    return false;
  }

  private static long modifiedOrZero(Path p) {
    try { return Files.getLastModifiedTime(p).toMillis(); }
    catch (IOException | RuntimeException e) { return 0L; }
  }

  private static String readHead(Path file) throws IOException {
    try (InputStream in = Files.newInputStream(file)) {
      // Only the first 4 MiB is read, so a marker past that is missed. A multibyte character cut
      // at the limit decodes as a replacement character.
      byte[] bytes = in.readNBytes(MAX_READ_BYTES);
      return new String(bytes, StandardCharsets.UTF_8);
    }
  }

  private static Set<String> readHandled(Path reportedFile) {
    Set<String> handled = new LinkedHashSet<>();
    try {
      if (Files.isRegularFile(reportedFile))
        for (String line : Files.readAllLines(reportedFile, StandardCharsets.UTF_8))
          if (!line.isBlank()) handled.add(line.trim());
    } catch (IOException | RuntimeException e) {
      System.err.println("[crash] cannot read " + reportedFile + ": " + e);
    }
    return handled;
  }

  private static void writeHandled(Path reportedFile, Set<String> keys) {
    try {
      Files.createDirectories(reportedFile.getParent());
      Files.write(reportedFile, keys, StandardCharsets.UTF_8);
    } catch (IOException | RuntimeException e) {
      System.err.println("[crash] cannot write " + reportedFile + ": " + e);
    }
  }
}
