import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3WindowAdapter;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import java.nio.file.Path;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntFunction;

import xyz.torravia.multi.NsoSession;
import xyz.torravia.multi.RmsLayout;
import xyz.torravia.multi.SessionStatus;
import xyz.torravia.multi.Universes;
import xyz.torravia.multi.control.HostCredentialVault;
import xyz.torravia.multi.endpoint.HostEndpointSettings;
import xyz.torravia.multi.fleet.FleetControlPlane;
import xyz.torravia.multi.kernel.ControlPlane;
import xyz.torravia.multi.kernel.KernelPlatform;
import xyz.torravia.multi.kernel.ProcessExit;
import xyz.torravia.multi.kernel.RenderCadence;
import xyz.torravia.multi.kernel.StagedSessionHostKernel;
import xyz.torravia.multi.link.DeviceLinkClientInfo;
import xyz.torravia.multi.ui.InstanceManagerStage;
import xyz.torravia.multi.ui.ManagerHotkeys;

/** Launch-time assembly of the desktop host and its session manager/fleet window. */
final class DesktopSessionManager {

    /** The window-close logout ceiling. */
    private static final long LOGOUT_WAIT_MS = 2_000L;

    private final int sessionCount;
    private final IntFunction<NsoSession> factory;
    private final Path rmsHome;

    private final HostCredentialVault vault;

    /** The GDX window, captured on its render thread. */
    private final AtomicReference<Lwjgl3Window> windowHolder = new AtomicReference<>();

    /** The host kernel, built on the window's render thread. */
    private volatile StagedSessionHostKernel kernel;

    private volatile FleetControlPlane controlPlane;

    private volatile boolean fleetUi;

    /** Orders the logout and the final {@code Gdx.app.exit()}. */
    private final ProcessExit processExit = new ProcessExit(() -> Gdx.app.exit());

    DesktopSessionManager(int sessionCount, Path rmsHome) {
        this(sessionCount, rmsHome, Universes::create, null);
    }

    /** A caller supplies the session factory. */
    DesktopSessionManager(int sessionCount, Path rmsHome, IntFunction<NsoSession> factory) {
        this(sessionCount, rmsHome, factory, null);
    }

    DesktopSessionManager(int sessionCount, Path rmsHome, IntFunction<NsoSession> factory, HostCredentialVault vault) {
        this.sessionCount = sessionCount;
        this.rmsHome = rmsHome;
        this.factory = factory;
        this.vault = vault;
    }

    /** Multi-session only: the window hosts the fleet operator UI; must be chosen before the window exists. */
    void enableFleetUi() {
        if (sessionCount <= 1) {
            throw new IllegalStateException("the fleet UI needs a multi-session edition");
        }
        if (kernel != null) {
            throw new IllegalStateException("the fleet UI must be chosen before the window exists");
        }
        fleetUi = true;
    }

    StagedSessionHostKernel kernel() {
        return kernel;
    }

    /** The initial ApplicationListener — the kernel is built on the window's render thread in {@code create()}; the
     * instance manager is layered on top of the game input (multiplexed on create). */
    ApplicationListener buildInitialListener() {
        return new ManagedListener();
    }

    /** Forwards window focus to the kernel; a close request is vetoed and instead logs every open session out and
     * then exits. */
    Lwjgl3WindowAdapter initialWindowListener() {
        return new Lwjgl3WindowAdapter() {
            @Override
            public void focusLost() {
                StagedSessionHostKernel k = kernel;
                if (k != null) k.windowFocusChanged(false);
            }

            @Override
            public void focusGained() {
                StagedSessionHostKernel k = kernel;
                if (k != null) k.windowFocusChanged(true);
            }

            @Override
            public boolean closeRequested() {
                closeAllAndExit();
                // Returning false keeps the window open. The shutdown path ends the app through
                // Gdx.app.exit once logout finishes or times out.
                return false; // veto: the shutdown path exits the app
            }
        };
    }

    /**
     * The window title: the game at 1 session, the fleet manager title in the fleet UI, or game + active slot
     * otherwise.
     */
    String windowTitle(int slot) {
        String envSuffix = HostEndpointSettings.current().isStaging() ? " [STAGING]" : "";
        if (sessionCount <= 1) {
            return "NSO Classic Native" + envSuffix;
        }
        if (fleetUi) {
            // Fleet UI: the operator shell is on screen, not a game.
            return "NSO Classic — Quản lý đội" + envSuffix;
        }
        return "NSO Classic " + Universes.edition() + " — phiên " + slot + envSuffix;
    }

    /** The kernel, built on the window's render thread with the desktop platform seam. */
    private StagedSessionHostKernel buildKernel() {
        Graphics.DisplayMode mode = Gdx.graphics.getDisplayMode();
        // A null display mode is passed as refresh rate 0.
        long budget = RenderCadence.budgetForDisplay(
                System.getProperty("os.name"), mode == null ? 0 : mode.refreshRate);
        KernelPlatform platform = new KernelPlatform() {
            @Override
            public Path rmsRoot(int slot) {
                return RmsLayout.slotRoot(sessionCount, slot, rmsHome, Universes.edition());
            }

            @Override
            public Runnable windowRaiser() {
                // Restores and focuses the window on its own thread; does nothing before the window is captured.
                return () -> {
                    Lwjgl3Window window = windowHolder.get();
                    if (window == null) return;
                    window.postRunnable(() -> {
                        if (window.isIconified()) window.restoreWindow();
                        window.focusWindow();
                    });
                };
            }

            @Override
            public void sessionEnded(int slot) {
                // No kernel: exit at once. Single mode, or the last open slot outside the fleet UI: log out and exit.
                DesktopRunLog.note("phiên " + slot + ": ended by the game (notifyDestroyed)");
                StagedSessionHostKernel k = kernel;
                // When no kernel has been built yet, there is nothing to log out, so the process
                // exits directly.
                if (k == null) processExit.exit();
                else if (sessionCount <= 1 || (!fleetUi && k.openCount() == 0)) shutdownThenExit(Gdx.app::postRunnable);
            }
        };
        StagedSessionHostKernel built;
        if (sessionCount > 1) {
            FleetControlPlane plane = new FleetControlPlane(
                    sessionCount, factory, platform, rmsHome, vault,
                    DeviceLinkClientInfo.desktop(System.getProperty("os.name"), DesktopRunLog.appVersion()), budget,
                    "fleet36".equals(Universes.edition()));
            controlPlane = plane;
            // GL work from the control plane is posted onto the window's render thread.
            plane.setGlExecutor(Gdx.app::postRunnable);
            built = plane.kernel();
        } else {
            built = new StagedSessionHostKernel(sessionCount, factory, platform, ControlPlane.unavailable(), System::nanoTime, budget);
        }
        int refreshHz = RenderCadence.vsyncRate(
                System.getProperty("os.name"), mode == null ? 0 : mode.refreshRate);
        // For example, 60 Hz gives a period of 16,666,666 ns. A rate of 0 or less gives 0.
        built.setDisplayPeriodNanos(refreshHz > 0 ? 1_000_000_000L / refreshHz : 0L);
        return built;
    }

    /**
     * Log every open session out, then exit. Called from the window-close veto and when the last slot closes.
     */
    private void closeAllAndExit() {
        // Runnable::run performs the shutdown on the calling thread, which is the window callback
        // or the render loop.
        shutdownThenExit(Runnable::run);
    }

    /** Shared close/exit ordering: log the kernel's sessions out (bounded by {@link #LOGOUT_WAIT_MS}), then exit. */
    private void shutdownThenExit(Executor thread) {
        processExit.shutdownThenExit(thread, () -> {
            StagedSessionHostKernel k = kernel;
            // Returning true reports "all logged out", so the exit proceeds immediately.
            if (k == null) return true; // window closed before create(): nothing is open
            DesktopRunLog.note("closing the window: logging out " + k.openCount() + " open session(s)");
            return k.closeAll(LOGOUT_WAIT_MS);
        }, all -> DesktopRunLog.note(all
                ? "every session logged out"
                : "some sessions did not log out within " + LOGOUT_WAIT_MS + " ms; exiting anyway"));
    }

    /**
     * The instance manager's host surface: open, switch to and close slots through the kernel.
     */
    private final InstanceManagerStage.Host host = new InstanceManagerStage.Host() {
        @Override
        public int sessionCount() {
            return sessionCount;
        }

        @Override
        public boolean isOpen(int slot) {
            return kernel.isOpen(slot);
        }

        @Override
        public boolean isActive(int slot) {
            return slot == kernel.focusedSlot();
        }

        @Override
        public SessionStatus statusOf(int slot) {
            return kernel.statusOf(slot);
        }

        @Override
        public void open(int slot) {
            DesktopSessionManager.this.open(slot);
        }

        @Override
        public void switchTo(int slot) {
            DesktopSessionManager.this.switchTo(slot);
        }

        @Override
        public void close(int slot) {
            DesktopSessionManager.this.close(slot);
        }
    };

    /** {@code open slot}: open it in the kernel, then swap to it. */
    private void open(int slot) {
        DesktopRunLog.note("phiên " + slot + ": opening");
        kernel.open(slot);
        // kernel.open can leave the slot closed, so it is checked again before swapping to it.
        if (!kernel.isOpen(slot)) {
            // A slot whose previous logout is still running can't reopen yet.
            DesktopRunLog.note("phiên " + slot + ": not opened (its previous logout is still running)");
            return;
        }
        switchTo(slot);
    }

    /** {@code switch slot}: swap the stage to an already-open slot (reopen it if it closed meanwhile). */
    private void switchTo(int slot) {
        // open calls switchTo only after the slot is open, so this back-and-forth ends after one
        // round.
        if (!kernel.isOpen(slot)) { // closed meanwhile: reopen
            open(slot);
            return;
        }
        DesktopRunLog.note("phiên " + slot + ": switching to it");
        kernel.setStage(new int[]{slot});
        kernel.focus(slot);
        // Only multi-session titles carry a slot number. The single-session title never changes.
        if (sessionCount > 1) Gdx.graphics.setTitle(windowTitle(slot));
        refreshForegroundFps();
    }

    /**
     * {@code close slot}: log ONE slot out, the window stays. Single mode — or the LAST open slot in multi-session
     * — closes everything and exits through {@link #shutdownThenExit}.
     */
    private void close(int slot) {
        if (!kernel.isOpen(slot)) return;
        if (sessionCount > 1 && kernel.openCount() != 1) {
            DesktopRunLog.note("phiên " + slot + ": closing (logout, the window stays)");
            // This is captured before kernel.close, which can change the focused slot.
            boolean wasShown = slot == kernel.focusedSlot();
            FleetControlPlane plane = controlPlane;
            // The control plane's login for the slot is closed before the kernel logs the slot
            // out.
            if (plane != null) plane.closeLogin(slot);
            kernel.close(slot);
            if (wasShown) showAnyOpenSession();
            refreshForegroundFps();
            return;
        }
        // This is reached in single mode, or when the slot is the only one open. Either way the
        // whole app logs out and exits.
        closeAllAndExit();
    }

    /** Swap the stage to the first open slot (after the shown slot closed, or when nothing is focused). */
    private void showAnyOpenSession() {
        // This picks the lowest-numbered open slot. If none is open, the stage is left as it is.
        for (int slot = 1; slot <= sessionCount; slot++) {
            if (kernel.isOpen(slot)) {
                switchTo(slot);
                return;
            }
        }
    }

    /** The manager hotkeys' dispatch: open a closed slot, swap to an open one. */
    private void openOrSwitch(int slot) {
        if (kernel.isOpen(slot)) switchTo(slot);
        else open(slot);
    }

    /**
     * Log the window context's GL info, recorded as slot 1's.
     */
    private static void logGlInfo() {
        try {
            // Called from create(), where the window's GL context is current on this thread.
            DesktopRunLog.recordGl(1,
                    Gdx.gl.glGetString(GL20.GL_RENDERER),
                    Gdx.gl.glGetString(GL20.GL_VENDOR),
                    Gdx.gl.glGetString(GL20.GL_VERSION));
        } catch (RuntimeException e) {
            DesktopRunLog.note("GL info unavailable: " + e);
        }
    }

    /**
     * Multi-session only: set the window's foreground FPS to the highest fps among the open slots; when none
     * reports one, the last limit stays.
     */
    private void refreshForegroundFps() {
        if (sessionCount <= 1) return;
        int maxFps = 0;
        for (int slot = 1; slot <= sessionCount; slot++) {
            if (kernel.isOpen(slot)) {
                int fps = kernel.statusOf(slot).fps();
                if (fps > maxFps) maxFps = fps;
            }
        }
        // For example, open slots reporting 30 and 60 fps set the limit to 60. If every open slot
        // reports 0, the previous limit stays.
        if (maxFps > 0) Gdx.graphics.setForegroundFPS(maxFps);
    }

    /**
     * The window's listener: builds the kernel on create and drives it each frame, with the instance manager or the
     * fleet UI on top.
     */
    private final class ManagedListener implements ApplicationListener {

        /** White pixel for the manager's shape drawing. */
        private Texture managerWhite;

        /** The instance manager overlay, drawn over the game each frame. */
        private InstanceManagerStage manager;

        /** Fleet UI: the operator shell that owns the window when enabled. */
        private FleetWindowUi fleet;

        @Override
        public void create() {
            // The window is captured before anything else, so windowRaiser works as soon as the
            // kernel can call it.
            windowHolder.set(((Lwjgl3Graphics) Gdx.graphics).getWindow());
            DesktopRunLog.note("window created");
            logGlInfo();
            // The kernel is built here because buildKernel reads the display mode and needs the
            // render thread.
            kernel = buildKernel();
            if (fleetUi) {
                // Fleet UI: the operator shell owns the window and its input.
                fleet = new FleetWindowUi(sessionCount, kernel, controlPlane);
                Gdx.input.setInputProcessor(fleet.input());
                // In fleet UI, no slot is opened automatically and neither hotkeys nor the manager
                // overlay are installed.
                return;
            }
            // Slot 1 opens at once and is shown.
            kernel.open(1);
            DesktopRunLog.note("phiên 1: session started");
            kernel.setStage(new int[] { 1 });
            kernel.focus(1);
            InputProcessor gameInput = kernel.input();
            if (sessionCount <= 1) {
                // Single session: the window is the game; no manager overlay.
                Gdx.input.setInputProcessor(gameInput);
                return;
            }
            // Multi-session: hotkeys switch slots and the instance manager draws over the game.
            Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pixmap.setColor(1, 1, 1, 1);
            pixmap.fill();
            managerWhite = new Texture(pixmap);
            pixmap.dispose();
            manager = new InstanceManagerStage(host, managerWhite);
            manager.setWorldSize(kernel.session(1).canvasWidth(), kernel.session(1).canvasHeight());
            InputAdapter hotkeys = new InputAdapter() {
                @Override
                public boolean keyDown(int keycode) {
                    if (ManagerHotkeys.isBoardToggle(keycode)) {
                        manager.toggle(); // toggle the board
                        return true;
                    }
                    boolean ctrlOrCmd = Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT)
                            || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT)
                            || Gdx.input.isKeyPressed(Input.Keys.SYM); // SYM = Command on Mac
                    int targetSlot = ManagerHotkeys.slotFor(keycode, ctrlOrCmd, sessionCount);
                    // Slot 0 means the key is not a slot hotkey. Returning false passes it on to
                    // the board and then the game.
                    if (targetSlot == 0) return false;
                    openOrSwitch(targetSlot);
                    return true;
                }
            };
            // Hotkeys observe first, the board second, the game gets the leftovers.
            Gdx.input.setInputProcessor(new InputMultiplexer(hotkeys, manager, gameInput));
            // Debug autopilot: opens slots when requested.
            DesktopDebugAutopilot.startAutoOpenIfRequested(sessionCount,
                    target -> Gdx.app.postRunnable(() -> openOrSwitch(target)));
        }

        @Override
        public void resize(int width, int height) {
            kernel.resize(width, height);
            if (fleet != null) fleet.resize(width, height);
            if (manager != null) {
                manager.getViewport().update(width, height, true);
            }
        }

        @Override
        public void render() {
            kernel.onFrame();
            if (fleet != null) {
                fleet.render(Gdx.graphics.getDeltaTime());
                // The fleet UI owns the whole frame, so the game hero and manager overlay are not
                // drawn.
                return;
            }
            // Nothing focused but a slot is open: show it.
            if (kernel.focusedSlot() == 0 && kernel.openCount() > 0) showAnyOpenSession();
            kernel.presentHero();
            if (manager != null) {
                manager.act(Gdx.graphics.getDeltaTime());
                manager.draw();
            }
        }

        @Override
        public void pause() {
            kernel.pause();
        }

        @Override
        public void resume() {
            kernel.resume();
        }

        @Override
        public void dispose() {
            // The fleet UI goes first because it was built on the kernel. The control plane goes
            // after the kernel it supplied, and the textures go last.
            if (fleet != null) fleet.dispose();
            kernel.dispose();
            FleetControlPlane plane = controlPlane;
            if (plane != null) plane.close();
            if (manager != null) manager.dispose();
            if (managerWhite != null) managerWhite.dispose();
        }
    }

}
