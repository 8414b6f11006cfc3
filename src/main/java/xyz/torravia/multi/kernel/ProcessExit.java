/*
 * Guards the process exit with two one-shot flags. exit() runs the exit action at most once.
 * shutdownThenExit starts at most one logout, reports its result and then exits.
 */
package xyz.torravia.multi.kernel;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Exits the process once: the window close, the last slot closing and the game's own end may all ask for it. */
public final class ProcessExit {
    private final Runnable exit;
    private final AtomicBoolean exited = new AtomicBoolean();
    private final AtomicBoolean shuttingDown = new AtomicBoolean();

    public ProcessExit(Runnable exit) {
        this.exit = exit;
    }

    public void exit() {
        // compareAndSet lets only the first caller through, even when calls come from different
        // threads.
        if (exited.compareAndSet(false, true)) exit.run();
    }

    /** Runs the logout on {@code thread}, reports its result, then exits; later calls do nothing. */
    public void shutdownThenExit(Executor thread, BooleanSupplier logout, Consumer<Boolean> report) {
        if (!shuttingDown.compareAndSet(false, true)) return;
        thread.execute(() -> {
            // The finally block still exits if logout or report throws, and report is skipped when
            // logout threw. A direct exit() call in the meantime exits without waiting for the
            // logout.
            try {
                report.accept(logout.getAsBoolean());
            } finally {
                exit();
            }
        });
    }
}
