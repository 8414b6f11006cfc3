/*
 * Tests StagedSessionHostKernel with three slots over proxy sessions and a fake nanosecond clock
 * that each step advances by stepCost. That puts the cost of a frame under the test's control. The
 * kernel helper opens slots 1 and 2, stages slot 1 alone and focuses it, so slot 2 is the only
 * background session. The tests cover close and reopen while logging out, closeAll's time limit, a
 * game that ends itself, budget-driven throttling of background steps, key release on focus loss,
 * and the once-a-second StageFrame JFR event.
 */
package xyz.torravia.multi.kernel;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import jdk.jfr.Recording;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import xyz.torravia.multi.NsoSession;

class StagedSessionHostKernelTest {
    /**
     * Nanoseconds as seen by the kernel. Only steps and the test move it.
     */
    final AtomicLong clock = new AtomicLong();
    final List<Integer> ended = new ArrayList<>();
    final List<Integer> released = new ArrayList<>();
    final AtomicInteger created = new AtomicInteger();
    /**
     * Counts steps whose first argument is false, which here means slot 2.
     */
    final AtomicInteger backgroundSteps = new AtomicInteger();
    /**
     * Volatile because the proxies may read these on a thread other than the test's.
     */
    volatile long logoutMs;
    volatile boolean gameOver;
    long stepCost;

    // A game that logs out in logoutMs, ends when gameOver is set and costs stepCost fake nanoseconds a step.
    NsoSession fake(int slot) {
        created.incrementAndGet();
        return (NsoSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{NsoSession.class},
                (p, m, a) -> {
                    switch (m.getName()) {
                        case "logout" -> Thread.sleep(logoutMs);
                        case "releaseHeldKeys" -> released.add(slot);
                        // Only slot 2 can report an end, so slot 1 stays open in the end test.
                        case "ended" -> { return slot == 2 && gameOver; }
                        case "step" -> {
                            if (!(Boolean) a[0]) backgroundSteps.incrementAndGet();
                            clock.addAndGet(stepCost);
                        }
                        default -> { }
                    }
                    return null;
                });
    }

    StagedSessionHostKernel kernel(long budget) {
        StagedSessionHostKernel k = new StagedSessionHostKernel(3, this::fake, new KernelPlatform() {
            @Override public Path rmsRoot(int slot) { return Path.of("rms"); }
            @Override public Runnable windowRaiser() { return () -> { }; }
            @Override public void sessionEnded(int slot) { ended.add(slot); }
        }, ControlPlane.unavailable(), clock::get, budget);
        k.open(1);
        k.open(2);
        k.setStage(new int[]{1});
        k.focus(1);
        return k;
    }

    @Test
    void closingTheShownSlotClearsFocusAndItCannotReopenWhileLoggingOut() throws Exception {
        StagedSessionHostKernel k = kernel(1_000);
        logoutMs = 400;
        // close returns before the 400 ms logout finishes.
        k.close(1);
        assertFalse(k.isOpen(1));
        assertEquals(0, k.focusedSlot());
        k.open(1);
        // Reopening during the logout is refused and creates no session, so the count stays at the
        // two made by kernel().
        assertFalse(k.isOpen(1));
        assertEquals(2, created.get());
        // After 600 ms the logout is over, and the slot can be opened again.
        Thread.sleep(600);
        k.open(1);
        assertTrue(k.isOpen(1));
    }

    @Test
    void closeAllGivesUpAtItsTimeLimit() {
        StagedSessionHostKernel k = kernel(1_000);
        logoutMs = 5_000;
        long t0 = System.nanoTime();
        // The logouts would take five seconds, so closeAll returns false near its 300 ms limit,
        // yet afterwards no slot counts as open.
        assertFalse(k.closeAll(300));
        long ms = (System.nanoTime() - t0) / 1_000_000;
        assertTrue(ms >= 290 && ms < 1_500, "took " + ms + " ms");
        assertEquals(0, k.openCount());
    }

    @Test
    void aGameThatEndsItselfIsClosedAndReported() {
        StagedSessionHostKernel k = kernel(1_000);
        gameOver = true;
        // One frame is enough for the kernel to notice slot 2's end, close it and report it once
        // through sessionEnded.
        k.onFrame();
        assertFalse(k.isOpen(2));
        assertTrue(k.isOpen(1));
        assertEquals(List.of(2), ended);
    }

    @Test
    void backgroundSessionsStepLessOftenWhenOverBudget() {
        StagedSessionHostKernel k = kernel(1_000);
        // With steps costing nothing, the one background slot steps on every frame, so 20 frames
        // give 20 steps.
        for (int i = 0; i < 20; i++) k.onFrame();
        assertEquals(20, backgroundSteps.get());
        // Each step now costs five times the 1,000 budget, so 60 frames must give fewer than 20
        // background steps.
        stepCost = 5_000;
        backgroundSteps.set(0);
        for (int i = 0; i < 60; i++) k.onFrame();
        assertTrue(backgroundSteps.get() < 20, "stepped " + backgroundSteps.get() + " times in 60 frames");
    }

    @Test
    void focusLostReleasesTheFocusedGamesKeys() {
        StagedSessionHostKernel k = kernel(1_000);
        // Gaining focus releases nothing. Losing it releases keys on the focused slot 1 only.
        k.windowFocusChanged(true);
        k.windowFocusChanged(false);
        assertEquals(List.of(1), released);
    }

    @Test
    void theSinkGetsAStageFrameEachSecond(@TempDir Path dir) throws Exception {
        StagedSessionHostKernel k = kernel(1_000);
        Path file = dir.resolve("frames.jfr");
        try (Recording r = new Recording()) {
            r.enable("nso.StageFrame");
            r.start();
            for (int i = 0; i < 25; i++) {
                // 25 frames of 100 ms each span 2.5 s of fake time, so two events are due, at 1 s
                // and 2 s. The first covers 10 frames averaging 100 ms, with hero slot 1 and one
                // staged slot.
                clock.addAndGet(100_000_000);
                k.onFrame();
            }
            r.stop();
            r.dump(file);
        }
        List<RecordedEvent> events = RecordingFile.readAllEvents(file);
        assertEquals(2, events.size());
        RecordedEvent e = events.get(0);
        assertEquals(1, e.getInt("heroSlot"));
        assertEquals(1, e.getInt("stageSlots"));
        assertEquals(10, e.getLong("newFrames"));
        assertEquals(100, e.getDuration("averageFrame").toMillis());
    }
}
