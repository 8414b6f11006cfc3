/*
 * Runs every open game session from one frame loop. Staged slots step with rendering on every
 * frame. The others step without rendering on a cadence that slows down while they overrun a time
 * budget. open and close change the slot array under the kernel's lock and tell the control plane.
 * A closed session's blocking logout runs on its own thread, and onFrame disposes the session once
 * that thread has ended. Input, the hero presentation and key release all follow the focused slot,
 * and about once a second onFrame reports frame timing to the telemetry sink.
 */
package xyz.torravia.multi.kernel;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;
import java.util.function.LongSupplier;

import xyz.torravia.multi.NsoSession;
import xyz.torravia.multi.SessionStatus;
import xyz.torravia.multi.control.SessionTelemetrySnapshot;
import xyz.torravia.multi.telemetry.TelemetryEventSink;

/**
 * Hosts the game sessions of slots 1..n on the GL thread: the staged ones render every frame, the others step
 * within a time budget. Slot state is guarded by {@code this} so any thread may read it.
 */
public final class StagedSessionHostKernel {
    /**
     * An InputAdapter returns false for every event, so events are left unhandled while no session
     * has focus.
     */
    private static final InputProcessor NO_INPUT = new InputAdapter();

    /** A closed session whose logout runs on its own thread; disposed on the GL thread once it ends. */
    private record Logout(int slot, NsoSession session, Thread thread) { }

    private final int sessionCount;
    private final IntFunction<NsoSession> factory;
    private final KernelPlatform platform;
    private final ControlPlane control;
    private final LongSupplier nanoTime;
    private final long budgetNanos;
    private final TelemetryEventSink sink = TelemetryEventSink.load();
    /**
     * Indexed by slot number, so index 0 stays null and slots run 1..sessionCount; every read and
     * write goes through this lock.
     */
    private final NsoSession[] sessions;
    /**
     * Logouts whose thread is running or whose session still awaits disposal. The lock does not
     * guard this list; close, closeAll, onFrame and dispose all touch it.
     */
    private final List<Logout> logouts = new ArrayList<>();
    /**
     * 0 means no slot has focus.
     */
    private int focused;
    /**
     * Slots shown as live tiles. The field is replaced by a new array each time, never changed in
     * place.
     */
    private int[] stage = new int[0];
    /**
     * The display frame period; while it is 0, budgetNanos alone caps background time.
     */
    private long periodNanos;
    /**
     * Ranges from 0 to 8; background sessions step once every cadenceLevel + 1 frames.
     */
    private int cadenceLevel;
    /**
     * Counts frames for the cadence modulus in onFrame.
     */
    private long frameNo;
    /**
     * Start and frame count of the current telemetry window, which is reported once at least a
     * second has passed.
     */
    private long windowStart;
    private int windowFrames;
    // The window size in points, kept by resize on the GL thread.
    private int windowWidth;
    private int windowHeight;

    public StagedSessionHostKernel(int sessionCount, IntFunction<NsoSession> factory, KernelPlatform platform,
                                   ControlPlane control, LongSupplier nanoTime, long budgetNanos) {
        this.sessionCount = sessionCount;
        this.factory = factory;
        this.platform = platform;
        this.control = control;
        this.nanoTime = nanoTime;
        this.budgetNanos = budgetNanos;
        // One extra element so slot numbers index the array directly.
        sessions = new NsoSession[sessionCount + 1];
        // Read from the same clock onFrame uses, so the first report covers the time since
        // construction.
        windowStart = nanoTime.getAsLong();
    }

    /**
     * For example 16_666_666 at 60 Hz, which caps the background budget at 8_333_333 ns whenever
     * budgetNanos is larger.
     */
    public void setDisplayPeriodNanos(long nanos) {
        periodNanos = nanos;
    }

    public void open(int slot) {
        // Ignores out-of-range or already-open slots. It also ignores a slot whose earlier logout
        // thread is still alive, so a new session never starts beside one that is still logging
        // out.
        if (slot < 1 || slot > sessionCount || isOpen(slot)) return;
        for (Logout l : logouts) if (l.slot == slot && l.thread.isAlive()) return;
        NsoSession session = factory.apply(slot);
        // The factory and start run outside the lock, and the session is published only after
        // start, so other threads never see a session that has not started.
        session.start(platform.rmsRoot(slot));
        synchronized (this) {
            sessions[slot] = session;
        }
        control.slotChanged(slot, true);
    }

    /** Closes the slot at once; its logout blocks, so it runs on a daemon thread. */
    public void close(int slot) {
        NsoSession session;
        // Removing the session, clearing focus and pruning the stage happen in one locked block,
        // so no reader sees a closed slot that is still focused or staged.
        synchronized (this) {
            session = session(slot);
            if (session == null) return;
            sessions[slot] = null;
            if (focused == slot) focused = 0;
            // For example, closing 5 with stage {2, 5, 7} fills kept with {2, 7, 0}, which is then
            // copied down to length 2.
            int[] kept = new int[stage.length];
            int k = 0;
            for (int s : stage) if (s != slot) kept[k++] = s;
            stage = Arrays.copyOf(kept, k);
        }
        // The control plane is notified outside the lock.
        control.slotChanged(slot, false);
        Thread thread = new Thread(session::logout, "logout-" + slot);
        // A daemon thread, so an unfinished logout does not keep the JVM alive.
        thread.setDaemon(true);
        // The record is added before the thread starts, so onFrame and closeAll see it even if the
        // logout ends at once.
        logouts.add(new Logout(slot, session, thread));
        thread.start();
    }

    /** Closes every open slot and waits at most {@code timeoutMs} for all running logouts. */
    public boolean closeAll(long timeoutMs) {
        for (int slot = 1; slot <= sessionCount; slot++) close(slot);
        // One shared deadline for all logouts: with 2000 ms and a first logout taking 1500 ms, the
        // second waits at most 500. Once the deadline has passed, timedJoin gets a non-positive
        // wait and returns at once.
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        boolean all = true;
        try {
            for (Logout l : logouts) {
                TimeUnit.NANOSECONDS.timedJoin(l.thread, end - System.nanoTime());
                // The result stays true only if every logout thread, including ones started before
                // this call, has ended.
                all &= !l.thread.isAlive();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and an interrupted wait counts as not finished.
            Thread.currentThread().interrupt();
            return false;
        }
        return all;
    }

    public boolean isOpen(int slot) {
        // Goes through session(), so slot 0 and out-of-range slots count as not open.
        return session(slot) != null;
    }

    public synchronized int openCount() {
        int n = 0;
        for (NsoSession s : sessions) if (s != null) n++;
        return n;
    }

    public synchronized int focusedSlot() {
        return focused;
    }

    public synchronized void focus(int slot) {
        // Out-of-range slots are ignored. A closed slot can still be focused, and its input then
        // goes to NO_INPUT.
        if (slot >= 1 && slot <= sessionCount) focused = slot;
    }

    public synchronized void setStage(int[] slots) {
        // Cloned, so later changes to the caller's array do not reach the kernel. It may list
        // closed slots; staged() and the telemetry count check openness separately.
        stage = slots.clone();
    }

    /**
     * Returns CLOSED for closed or out-of-range slots; otherwise the status is built from the
     * session's telemetry snapshot.
     */
    public SessionStatus statusOf(int slot) {
        NsoSession session = session(slot);
        if (session == null) return SessionStatus.CLOSED;
        SessionTelemetrySnapshot t = session.telemetry();
        return new SessionStatus(t.loginState(), t.characterName(), t.fps());
    }

    public synchronized NsoSession session(int slot) {
        return slot >= 1 && slot <= sessionCount ? sessions[slot] : null;
    }

    /** Every event goes unchanged to the focused session. */
    public InputProcessor input() {
        // The target is resolved on every event, so a focus change redirects the very next event.
        return new InputProcessor() {
            private InputProcessor target() {
                NsoSession s = session(focusedSlot());
                return s == null ? NO_INPUT : s.input();
            }

            @Override public boolean keyDown(int k) { return target().keyDown(k); }
            @Override public boolean keyUp(int k) { return target().keyUp(k); }
            @Override public boolean keyTyped(char c) { return target().keyTyped(c); }
            @Override public boolean touchDown(int x, int y, int p, int b) { return target().touchDown(x, y, p, b); }
            @Override public boolean touchUp(int x, int y, int p, int b) { return target().touchUp(x, y, p, b); }
            @Override public boolean touchCancelled(int x, int y, int p, int b) { return target().touchCancelled(x, y, p, b); }
            @Override public boolean touchDragged(int x, int y, int p) { return target().touchDragged(x, y, p); }
            @Override public boolean mouseMoved(int x, int y) { return target().mouseMoved(x, y); }
            @Override public boolean scrolled(float x, float y) { return target().scrolled(x, y); }
        };
    }

    /** Keys held when the window loses focus would never see their release. */
    public void windowFocusChanged(boolean focused) {
        // The parameter is the window's focus and shadows the focused slot field. Losing window
        // focus releases keys held in the focused session.
        if (!focused) releaseFocusedKeys();
    }

    /**
     * Kept as the window's size in points for presentHero's letterbox math.
     */
    public void resize(int width, int height) {
        windowWidth = width;
        windowHeight = height;
    }

    public void onFrame() {
        // Read once, before any stepping, so the telemetry window measures from frame start to
        // frame start.
        long now = nanoTime.getAsLong();
        // Incremented before the report below, so windowFrames is at least 1 when it divides.
        windowFrames++;
        // A session is disposed here only after its logout thread has ended, so dispose never
        // overlaps logout.
        logouts.removeIf(l -> {
            if (l.thread.isAlive()) return false;
            l.session.dispose();
            return true;
        });
        for (int slot = 1; slot <= sessionCount; slot++) {
            NsoSession s = session(slot);
            // Ended sessions are closed here, which starts their logout, and the platform is told.
            if (s != null && s.ended()) {
                close(slot);
                platform.sessionEnded(slot);
            }
        }
        // Background sessions step every (1 + level) frames; the level follows the time they take.
        boolean background = ++frameNo % (1 + cadenceLevel) == 0;
        long spent = 0;
        for (int slot = 1; slot <= sessionCount; slot++) {
            NsoSession s = session(slot);
            if (s == null) continue;
            // Staged sessions step with rendering on every frame whatever the cadence, and their
            // time is not counted in spent.
            if (staged(slot)) {
                s.step(true);
            } else if (background) {
                long t0 = nanoTime.getAsLong();
                s.step(false);
                spent += nanoTime.getAsLong() - t0;
            }
        }
        if (background) {
            // For example, budgetNanos 10 ms at a 16.6 ms period gives min(10, 8.3) = 8.3 ms.
            long budget = periodNanos > 0 ? Math.min(budgetNanos, periodNanos / 2) : budgetNanos;
            // Uses hysteresis: the level rises when spent exceeds the budget and falls only below
            // half of it. With an 8 ms budget, 9 ms raises the level, 5 ms holds it and 3 ms
            // lowers it.
            if (spent > budget) cadenceLevel = Math.min(8, cadenceLevel + 1);
            else if (spent < budget / 2) cadenceLevel = Math.max(0, cadenceLevel - 1);
        }
        if (now - windowStart >= 1_000_000_000L) {
            int stagedOpen = 0;
            for (int slot = 1; slot <= sessionCount; slot++) if (staged(slot) && isOpen(slot)) stagedOpen++;
            // The average frame time is in microseconds: 1_020_000_000 ns over 60 frames gives
            // 1_020_000 / 60 = 17_000. Only staged slots that are also open are counted.
            sink.stageFrame(focusedSlot(), stagedOpen, cadenceLevel, (now - windowStart) / 1000 / windowFrames,
                    windowFrames);
            windowStart = now;
            windowFrames = 0;
        }
    }

    /** Clears the window and letterboxes the focused session's canvas into it. */
    public void presentHero() {
        // The viewport covers the whole back buffer, so the clear blanks any old hero area.
        Gdx.gl.glViewport(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
        ScreenUtils.clear(0, 0, 0, 1);
        NsoSession s = session(focusedSlot());
        if (s == null) return;
        float ww = windowWidth, wh = windowHeight;
        // Uses the smaller ratio so the canvas fits both ways. A 1280x720 window and a 640x480
        // canvas give scale min(2, 1.5) = 1.5, a 960x720 image and a 160-point side margin.
        float scale = Math.min(ww / s.canvasWidth(), wh / s.canvasHeight());
        float w = s.canvasWidth() * scale, h = s.canvasHeight() * scale;
        s.renderHeroOverlay((ww - w) / 2, (wh - h) / 2, w, h);
    }

    public void pause() {
        // Keys pressed before pausing are released so the session does not see them held after
        // resume.
        releaseFocusedKeys();
    }

    /** A new timing window, so the paused gap is not averaged into the frame interval. */
    public void resume() {
        windowStart = nanoTime.getAsLong();
        windowFrames = 0;
    }

    public void dispose() {
        // Disposes every session still waiting for its logout thread, whether or not that thread
        // has ended, then disposes the sessions still open.
        for (Logout l : logouts) l.session.dispose();
        logouts.clear();
        for (int slot = 1; slot <= sessionCount; slot++) {
            NsoSession s = session(slot);
            if (s != null) s.dispose();
        }
    }

    public StageFrames stageFrames() {
        // The lambda reads the stage and the session on each call, so the tiles follow the current
        // stage.
        return new StageFrames(slot -> {
            NsoSession s = staged(slot) ? session(slot) : null;
            return s == null ? null : s.frame();
        });
    }

    private synchronized boolean staged(int slot) {
        for (int s : stage) if (s == slot) return true;
        return false;
    }

    private void releaseFocusedKeys() {
        // Only the focused session is released; sessions that lost focus earlier keep their key
        // state.
        NsoSession s = session(focusedSlot());
        if (s != null) s.releaseHeldKeys();
    }
}
