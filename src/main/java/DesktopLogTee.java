/*
 * Tees a console stream into a shared, size-capped log file. Each write goes to the console first
 * and then to the FileSink. The sink stops writing for good once it reaches the cap or hits an I/O
 * error, and the console keeps printing either way.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/** Copies everything written to one console stream into the run-log file as well. */
final class DesktopLogTee extends OutputStream {
    private final PrintStream console;
    private final FileSink sink;

    DesktopLogTee(PrintStream console, FileSink sink) {
        this.console = console;
        this.sink = sink;
    }

    @Override
    public void write(int b) {
        console.write(b);
        // A single byte is wrapped in a one-element array so that the sink's cap and lock apply to
        // it too.
        sink.write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        console.write(b, off, len);
        sink.write(b, off, len);
    }

    @Override
    public void flush() {
        console.flush();
        sink.flush();
    }

    /** The log file that stdout and stderr share; it stops growing at {@link DesktopRunLog#MAX_LOG_BYTES}. */
    static final class FileSink {
        private final OutputStream out;
        private long written;
        private boolean failed;

        FileSink(OutputStream out) {
            this.out = out;
        }

        /**
         * Synchronized because the stdout and stderr tees share one sink, which keeps each call's
         * bytes together. With 10 bytes left under the cap, a 25-byte write stores the first 10
         * and every later write stores nothing.
         */
        synchronized void write(byte[] b, int off, int len) {
            if (failed || written >= DesktopRunLog.MAX_LOG_BYTES) return;
            int n = (int) Math.min(len, DesktopRunLog.MAX_LOG_BYTES - written);
            try {
                out.write(b, off, n);
                written += n;
            } catch (IOException e) {
                // The console still has the text; a full or vanished disk must not break printing.
                failed = true;
            }
        }

        synchronized void flush() {
            try {
                out.flush();
            } catch (IOException e) {
                // A failed flush also stops all further file writes.
                failed = true;
            }
        }
    }
}
