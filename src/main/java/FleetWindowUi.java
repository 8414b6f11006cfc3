/*
 * Builds and runs the desktop fleet UI. The constructor creates the fonts, a white texture, the
 * avatar cache, a presenter driven by its own daemon scheduler thread, tracing-wrapped actions,
 * the root stage and the terminal log store, and it releases whatever it already built if one step
 * throws. Snapshots from the presenter pass through a relay that holds the latest one until the
 * stage exists. Each frame, render() picks the first screen once, optionally steps a pool-login
 * smoke test, routes input, draws the stage and then the focused session's overlay. Input reaches
 * the slot hotkeys before the router, and dispose() releases resources in the same order as the
 * failure path.
 */
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.nio.file.Path;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import xyz.torravia.multi.NsoSession;
import xyz.torravia.multi.control.CommandOrigin;
import xyz.torravia.multi.control.FleetEvent;
import xyz.torravia.multi.control.LoginState;
import xyz.torravia.multi.control.SessionTelemetrySnapshot;
import xyz.torravia.multi.endpoint.HostEndpointSettings;
import xyz.torravia.multi.fleet.FleetControlPlane;
import xyz.torravia.multi.fleet.FleetPool;
import xyz.torravia.multi.fleet.PoolSlot;
import xyz.torravia.multi.kernel.StagedSessionHostKernel;
import xyz.torravia.multi.link.LinkEndpoint;
import xyz.torravia.multi.telemetry.CloudflareEdgeProbe;
import xyz.torravia.multi.telemetry.DiagnosticsBundleExporter;
import xyz.torravia.multi.telemetry.FleetTracer;
import xyz.torravia.multi.telemetry.TraceContext;
import xyz.torravia.multi.ui.InstanceFonts;
import xyz.torravia.multi.ui.ManagerHotkeys;
import xyz.torravia.multi.ui.fleet.FleetRootStage;
import xyz.torravia.multi.ui.fleet.avatar.AvatarCache;
import xyz.torravia.multi.ui.fleet.model.FleetRoute;
import xyz.torravia.multi.ui.fleet.model.FleetUiActions;
import xyz.torravia.multi.ui.fleet.model.FleetUiSnapshot;
import xyz.torravia.multi.ui.fleet.model.PoolLoginAction;
import xyz.torravia.multi.ui.fleet.presenter.DefaultLinkScreens;
import xyz.torravia.multi.ui.fleet.presenter.FleetUiPresenter;
import xyz.torravia.multi.ui.fleet.presenter.TracingFleetUiActions;
import xyz.torravia.multi.ui.fleet.shell.SidebarRenderer;
import xyz.torravia.multi.ui.fleet.style.FleetTokens;
import xyz.torravia.multi.ui.host.FleetHostPolicy;
import xyz.torravia.multi.ui.host.FleetInputRouter;

/**
 * Owns the desktop host's fleet user-interface machinery: the fonts, the white pixel
 * texture behind every fill, and the fleet presenter and stage.
 */
final class FleetWindowUi {
    /**
     * Upper bound handed to ManagerHotkeys.slotFor for the Ctrl/Cmd+digit hotkeys.
     */
    private final int sessionCount;
    private final StagedSessionHostKernel kernel;
    private final FleetControlPlane plane;
    /**
     * Shared by the link screens, for opening and copying links, and by the presenter, for alert
     * sounds; dispose() closes it last.
     */
    private final FleetHostServices services = new FleetHostServices();
    private final InstanceFonts fonts;
    private final Texture white;
    private final AvatarCache avatars;
    private final ScreenViewport viewport = new ScreenViewport();
    /**
     * Handed to the presenter as its snapshot consumer before the stage exists; attached to the
     * stage at the end of the constructor.
     */
    private final SnapshotRelay relay = new SnapshotRelay();
    /**
     * One daemon thread that runs presenter actions, terminal log work and diagnostics export, so
     * they never run concurrently with each other.
     */
    private final ScheduledExecutorService presenterScheduler;
    private final FleetTracer tracer;
    private final FleetUiPresenter presenter;
    private final TracingFleetUiActions tracingActions;
    private final FleetUiActions actions;
    private final FleetRootStage stage;
    private final TerminalLogStore terminalLogStore;
    private final FleetInputRouter router;
    private final InputProcessor input;
    /**
     * Read and written only from render(), so it needs no synchronisation.
     */
    private boolean firstScreenChosen;

    /**
     * Creates a Texture and reads Gdx.graphics, so it must run where the libGDX context is live.
     * The order matters: the presenter must exist before the tracing actions, and the actions
     * before the stage and the log store.
     */
    FleetWindowUi(int sessionCount, StagedSessionHostKernel kernel, FleetControlPlane plane) {
        this.sessionCount = sessionCount;
        this.kernel = kernel;
        this.plane = plane;
        this.tracer = new FleetTracer(plane.eventLog());
        // Daemon, so a queued presenter task never keeps the JVM from exiting.
        this.presenterScheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "fleet-ui-presenter");
            thread.setDaemon(true);
            return thread;
        });
        // Preserve the caller's trace context across asynchronous hops: actions run on the
        // presenter thread and side effects resume on the GL thread.
        Executor tracedActionsExecutor = task -> presenterScheduler.execute(TraceContext.wrap(task));
        Executor tracedGlExecutor = task -> Gdx.app.postRunnable(TraceContext.wrap(task));
        // Fonts are rasterised at the back-buffer scale, clamped to between 1 and 3.
        fonts = new InstanceFonts(backingScale());
        Pixmap pixel = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixel.setColor(1, 1, 1, 1);
        pixel.fill();
        white = new Texture(pixel);
        // The texture has already been created from the pixel, so the pixmap is no longer needed.
        pixel.dispose();
        // The avatar source yields null for a slot with no session.
        avatars = new AvatarCache(plane.dataDir(), plane.slotAssignments(), slot -> {
            NsoSession session = kernel.session(slot);
            return session == null ? null : session.avatarPort();
        });
        // The final true centres the camera on the new screen size.
        viewport.update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
        // The link screens' callback needs the actions, which are built after the presenter,
        // so it reaches them through a holder and does nothing while the holder is empty.
        // A throw while building releases everything acquired so far, since dispose() cannot
        // reach a resource that was never assigned to a field.
        AtomicReference<FleetUiActions> self = new AtomicReference<>();
        // These locals let the catch block release pieces that were built before the throw.
        FleetUiPresenter builtPresenter = null;
        TracingFleetUiActions builtTracing = null;
        FleetUiActions builtActions = null;
        FleetRootStage builtStage = null;
        TerminalLogStore builtLogStore = null;
        try {
            builtPresenter = new FleetUiPresenter(
                    plane,
                    new DefaultLinkScreens(plane, services, () -> {
                        FleetUiActions a = self.get();
                        if (a != null) {
                            a.navigate(FleetRoute.ROSTER);
                        }
                    }, deviceLabel()),
                    relay,
                    services,
                    System::currentTimeMillis,
                    ZoneId.systemDefault(),
                    presenterScheduler,
                    tracedActionsExecutor,
                    tracedGlExecutor);
            // The stage and this shell call the proxy, so each UI action goes through the tracer
            // before it reaches the presenter.
            builtTracing = new TracingFleetUiActions(builtPresenter, tracer);
            builtActions = builtTracing.asProxy();
            // From here on, the link screens' callback can navigate to the roster.
            self.set(builtActions);
            builtStage = new FleetRootStage(viewport, fonts, white, kernel.stageFrames(), avatars, builtActions);
            builtLogStore = new TerminalLogStore(plane, tracer, presenterScheduler, builtStage, ZoneId.systemDefault());
            builtStage.setDiagnosticsHandler(this::handleDiagnosticsHit);
            builtStage.setTerminalLogsHitHandler(builtLogStore::handleHit);
        } catch (RuntimeException e) {
            if (builtLogStore != null) {
                builtLogStore.close();
            }
            if (builtPresenter != null) {
                builtPresenter.close();
            }
            // Shut down after the presenter and the log store have closed, since both were given
            // this scheduler.
            presenterScheduler.shutdownNow();
            if (builtStage != null) {
                builtStage.dispose();
            }
            avatars.close();
            white.dispose();
            fonts.dispose();
            services.close();
            throw e;
        }
        this.presenter = builtPresenter;
        this.tracingActions = builtTracing;
        this.actions = builtActions;
        this.stage = builtStage;
        this.terminalLogStore = builtLogStore;
        // Publishes any snapshot that the presenter produced while the stage was being built.
        relay.attach(stage);
        // The input router is fed by this shell's real state; slot hotkeys see keys first.
        router = new FleetInputRouter(stage, kernel.input(), new RouterHost());
        // The multiplexer asks SlotHotkeys first; when it returns true for a key, the router never
        // sees that key.
        input = new InputMultiplexer(new SlotHotkeys(), router);
        DesktopRunLog.note("fleet UI mounted (" + Gdx.graphics.getWidth()
                           + "x" + Gdx.graphics.getHeight() + " points, font raster x" + backingScale() + ")");
    }

    InputProcessor input() {
        return input;
    }

    /**
     * A zero or negative size, as when the window is minimised, keeps the previous viewport.
     */
    void resize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        viewport.update(width, height, true);
    }

    // Scratch for the hero's screen rect so render() allocates nothing per frame.
    private final float[] heroOverlayRect = new float[4];

    void render(float delta) {
        // Decided once, on the first frame a snapshot exists.
        chooseFirstScreen();
        // Smoke test for the pool login (-Dnso.smoke.poolLogin=<id>).
        if (System.getProperty("nso.smoke.poolLogin") != null) {
            // The property is read every frame, and the smoke test runs only when it is set.
            stepPoolLoginSmoke();
        }
        // Route input before the stage acts and draws.
        router.update();
        ScreenUtils.clear(FleetTokens.GROUND);
        stage.act(delta);
        stage.draw();
        // The focused hero session is re-rendered every frame as a live overlay on the
        // stage's hero rect, unless a modal is open.
        int hero = kernel.focusedSlot();
        // A slot number above zero means a session is focused; heroScreenRect fills the scratch
        // array and returns false when the stage has no hero rect.
        if (hero > 0 && kernel.isOpen(hero) && !stage.isModalOpen()
                && stage.heroScreenRect(heroOverlayRect)) {
            NsoSession session = kernel.session(hero);
            if (session != null) {
                // Drawn after stage.draw(), so the session appears on top of the stage.
                session.renderHeroOverlay(heroOverlayRect[0], heroOverlayRect[1], heroOverlayRect[2], heroOverlayRect[3]);
            }
        }
    }

    // Smoke state: the current phase and when it was entered.
    private int smokePhase = 0;
    private long smokePhaseEnteredMs = 0L;

    /**
     * A state machine stepped once per frame: phase 0 opens the pool and starts the login, phase 1
     * waits for every seat, phase 2 closes the sessions and exits, and 3 or 99 do nothing further.
     * Any throw leads to a best-effort close and an exit.
     */
    private void stepPoolLoginSmoke() {
        long now = System.currentTimeMillis();
        String poolId = System.getProperty("nso.smoke.poolLogin", "p1").trim();
        // A blank property value falls back to the pool id "p1".
        if (poolId.isEmpty()) poolId = "p1";
        try {
            // No phase advances until the presenter has produced a snapshot.
            if (presenter.snapshot() == null) return;
            switch (smokePhase) {
                case 0: { // Open the pool and trigger a login action
                    FleetPool pool = plane.topology().snapshot().pool(poolId);
                    if (pool == null) throw new IllegalStateException("Pool not found: " + poolId);
                    DesktopRunLog.note("[POOL-SMOKE] Phase 0: opening pool " + poolId
                            + " seats=" + pool.slots().size()
                            + " and triggering actions.poolLogin(" + poolId + ", LOGIN)");
                    actions.openPool(poolId);
                    actions.poolLogin(poolId, PoolLoginAction.LOGIN);
                    smokePhase = 1;
                    // The phase start time drives the 2 s and 60 s checks in phase 1.
                    smokePhaseEnteredMs = now;
                    return;
                }
                case 1: { // Assert every seat in the pool reached IN_GAME within 60 seconds
                    FleetPool pool = plane.topology().snapshot().pool(poolId);
                    if (pool == null) return;
                    List<PoolSlot> seats = pool.slots();
                    int inGameCount = 0;
                    StringBuilder statusBuf = new StringBuilder();
                    for (PoolSlot seat : seats) {
                        String acc = seat.accountId();
                        // A slot number of zero or less means the account has no slot, and it is
                        // then counted as not in game.
                        int slot = plane.slotAssignments().slotOf(acc);
                        SessionTelemetrySnapshot ts = slot > 0 ? plane.model().snapshot(slot) : null;
                        LoginState st = ts == null ? null : ts.loginState();
                        if (st == LoginState.IN_GAME) inGameCount++;
                        if (statusBuf.length() > 0) statusBuf.append(" | ");
                        statusBuf.append(acc).append("(slot=").append(slot)
                                 .append(",state=").append(st);
                        if (ts != null && st == LoginState.IN_GAME) {
                            statusBuf.append(",char=").append(ts.characterName())
                                     .append(",lv=").append(ts.level())
                                     .append(",map=").append(ts.mapId());
                        }
                        statusBuf.append(")");
                    }
                    // Pass only after at least 2s in this phase.
                    if (inGameCount == seats.size() && now - smokePhaseEnteredMs >= 2_000L) {
                        DesktopRunLog.note("[POOL-SMOKE] PASS! All " + inGameCount + "/" + seats.size()
                                + " accounts in pool " + poolId + " reached IN_GAME: "
                                + statusBuf);
                        smokePhase = 2;
                        smokePhaseEnteredMs = now;
                        return;
                    }
                    // Sixty seconds after phase 1 began, a pool that has not fully reached IN_GAME
                    // makes the test fail through the catch block below.
                    if (now - smokePhaseEnteredMs > 60_000L) {
                        throw new IllegalStateException("Timeout waiting for pool " + poolId
                                + " 6/6 IN_GAME (" + inGameCount + "/" + seats.size() + "): "
                                + statusBuf);
                    }
                    return;
                }
                case 2: { // Wait 1.5s, then close all
                    if (now - smokePhaseEnteredMs < 1_500L) return;
                    DesktopRunLog.note("[POOL-SMOKE] Closing all sessions via kernel.closeAll(2000L)...");
                    // Waits up to 2000 ms for the sessions to close, then logs whether they all
                    // did and how many are still open.
                    boolean closed = kernel.closeAll(2_000L);
                    DesktopRunLog.note("[POOL-SMOKE] kernel.closeAll=" + closed
                            + " openCount=" + kernel.openCount() + ". Exiting cleanly.");
                    smokePhase = 3;
                    Gdx.app.exit();
                    return;
                }
                default: return;
            }
        } catch (Throwable t) {
            DesktopRunLog.note("[POOL-SMOKE-FATAL] " + t);
            t.printStackTrace();
            try { kernel.closeAll(2_000L); } catch (Throwable ignored) {}
            smokePhase = 99;
            Gdx.app.exit();
        }
    }

    /**
     * Picks the first screen exactly once, on the first frame a snapshot exists: onboarding
     * when the host policy says so, otherwise the default screen stays.
     */
    private void chooseFirstScreen() {
        if (firstScreenChosen) {
            return;
        }
        FleetUiSnapshot snapshot = presenter.snapshot();
        if (snapshot == null) {
            return;
        }
        // Set before navigating, so a throw from navigate() is not retried on every frame.
        firstScreenChosen = true;
        if (FleetHostPolicy.startsOnOnboarding(snapshot.onboarding)) {
            actions.navigate(FleetRoute.ONBOARDING);
        }
    }

    /**
     * Closes the log store and the presenter before stopping the scheduler they use, then releases
     * GL and cache resources; services go last.
     */
    void dispose() {
        terminalLogStore.close();
        presenter.close();
        presenterScheduler.shutdownNow();
        stage.dispose();
        avatars.close();
        white.dispose();
        fonts.dispose();
        services.close();
    }

    /**
     * For example, a window 1440 points wide with a 2880-pixel back buffer gives 2.0; a zero width
     * gives 1, and the result is clamped to between 1 and 3.
     */
    private static float backingScale() {
        int points = Gdx.graphics.getWidth();
        float scale = points <= 0 ? 1f : (float) Gdx.graphics.getBackBufferWidth() / points;
        return Math.max(1f, Math.min(3f, scale));
    }

    private static String deviceLabel() {
        String os = System.getProperty("os.name", "");
        // A name starting with "Mac" becomes "Mac" and one starting with "Windows" becomes
        // "Windows"; any other non-empty name is used as it is, and an empty one gets a fixed
        // fallback word.
        String name = os.startsWith("Mac") ? "Mac"
                : os.startsWith("Windows") ? "Windows"
                : os.isEmpty() ? "máy tính" : os;
        return "Máy tính " + name;
    }

    /**
     * Ctrl/Cmd+digit shows that slot, unless the stage is capturing the keyboard.
     */
    private final class SlotHotkeys extends InputAdapter {
        @Override
        public boolean keyDown(int keycode) {
            // SYM is the libGDX key code for Cmd, so either Ctrl or Cmd counts as the modifier.
            boolean ctrlOrCmd = Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT)
                    || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT)
                    || Gdx.input.isKeyPressed(Input.Keys.SYM);
            int slot = ManagerHotkeys.slotFor(keycode, ctrlOrCmd, sessionCount);
            // slotFor returns 0 when the key is not a slot hotkey; returning false passes the key
            // on to the router.
            if (slot == 0 || stage.capturesKeyboard()) {
                return false;
            }
            showSlot(slot);
            return true;
        }
    }

    /**
     * Shows an open slot: its pool with the tile focused, or else its account.
     */
    private void showSlot(int slot) {
        // Closed slots are ignored, so the hotkey does nothing for them.
        if (!kernel.isOpen(slot)) {
            return;
        }
        String account = plane.slotAssignments().accountOf(slot);
        // A slot with no account also has no pool.
        FleetPool pool = account == null ? null : plane.topology().snapshot().poolOfAccount(account);
        if (pool != null) {
            actions.openPool(pool.id());
            actions.focusTile(slot);
        } else if (account != null && !account.isEmpty()) {
            actions.focusAccount(account);
        }
    }

    // Diagnostics hit codes reported by the stage.
    private static final int HIT_EXPORT_DIAGNOSTICS = 190;
    private static final int HIT_COPY_TRACE_ID = 191;

    /**
     * Copying the trace id happens at once on the calling thread; the export runs on the presenter
     * thread. Any other hit kind is ignored.
     */
    private void handleDiagnosticsHit(int hitKind) {
        if (hitKind == HIT_COPY_TRACE_ID) {
            String traceId = TraceContext.lastTraceId();
            if (traceId == null) {
                // Fall back to the last trace id the traced actions saw.
                traceId = tracingActions.lastTraceId();
            }
            // Copies nothing when no trace id is known or when no application or clipboard is
            // available.
            if (traceId != null && Gdx.app != null && Gdx.app.getClipboard() != null) {
                Gdx.app.getClipboard().setContents(traceId);
            }
            try (FleetTracer.Span s = tracer.span(FleetEvent.Kind.UI, "ui.diagnostics.copy_trace_id", CommandOrigin.USER, null)
                    .attr("hasTraceId", traceId != null)
                    .summary("Sao chép mã vết (traceId)")) {
                // Shows the first 8 characters of the id; a shorter id is shown whole, and a null
                // id shows a placeholder word.
                String shortId = traceId != null && traceId.length() >= 8 ? traceId.substring(0, 8) : (traceId != null ? traceId : "trống");
                SidebarRenderer.showFooterStatus("Đã chép TRC: " + shortId,
                        System.currentTimeMillis() + 5_000);
            }
            return;
        }
        if (hitKind != HIT_EXPORT_DIAGNOSTICS) {
            return;
        }
        SidebarRenderer.showFooterStatus("Đang xuất ZIP chẩn đoán...",
                System.currentTimeMillis() + 10_000);
        // Runs on the presenter thread, so the network probe and the zip write do not block
        // rendering.
        presenterScheduler.execute(() -> {
            try (FleetTracer.Span s = tracer.span(FleetEvent.Kind.UI, "ui.diagnostics.export", CommandOrigin.USER, null)) {
                List<SessionTelemetrySnapshot> snaps = new ArrayList<>();
                // Collects telemetry only for slots that are open now.
                for (int slot : plane.model().openSlots()) {
                    snaps.add(plane.model().snapshot(slot));
                }
                long nowMs = System.currentTimeMillis();
                // Bounded edge probe; its results go on the span and into the bundle.
                CloudflareEdgeProbe.ProbeResult edgeProbe = CloudflareEdgeProbe.probe(
                        HostEndpointSettings.current().webBase(LinkEndpoint.production().webBase()),
                        1500, nowMs);
                // Each probe attribute is recorded only when the probe returned it.
                if (edgeProbe.colo() != null) s.attr("cfColo", edgeProbe.colo());
                if (edgeProbe.warp() != null) s.attr("cfWarp", edgeProbe.warp());
                if (edgeProbe.tls() != null) s.attr("cfTls", edgeProbe.tls());
                if (edgeProbe.http() != null) s.attr("cfHttp", edgeProbe.http());
                Path zip = DiagnosticsBundleExporter.export(
                        plane.dataDir(),
                        plane.eventLog(),
                        plane.topology().snapshot(),
                        snaps,
                        System::currentTimeMillis,
                        ZoneId.systemDefault(),
                        edgeProbe);
                String fileName = zip.getFileName().toString();
                s.attr("fileName", fileName).summary("Xuất gói chẩn đoán " + fileName);
                SidebarRenderer.showFooterStatus("Đã xuất: " + fileName,
                        System.currentTimeMillis() + 6_000);
                DesktopRunLog.note("diagnostics bundle exported: " + fileName);
            } catch (Exception e) {
                SidebarRenderer.showFooterStatus("Lỗi xuất ZIP chẩn đoán",
                        System.currentTimeMillis() + 6_000);
                DesktopRunLog.note("diagnostics bundle export failed: " + e.getClass().getSimpleName());
            }
        });
    }

    /**
     * Binds the router to this shell's actual state; game input goes to the focused hero
     * session when the host policy allows it.
     */
    private final class RouterHost implements FleetInputRouter.Host {
        /** The slot game input was last allowed for. */
        private int drivenSlot;

        @Override
        public boolean gameInputAllowed() {
            // Has a side effect: when input is allowed, it records the hero slot as the one being
            // driven.
            int hero = kernel.focusedSlot();
            boolean allowed = FleetHostPolicy.allowsGameInput(
                    presenter.snapshot(), hero, hero > 0 && kernel.isOpen(hero));
            if (allowed) {
                drivenSlot = hero;
            }
            return allowed;
        }

        @Override
        public boolean heroScreenRect(float[] out) {
            return stage.heroScreenRect(out);
        }

        @Override
        public boolean modalOpen() {
            return stage.isModalOpen();
        }

        @Override
        public boolean keyboardCaptured() {
            return stage.capturesKeyboard();
        }

        @Override
        public void gamePressed() {
            // Pressing into the game leaves the chat.
            stage.blurChat();
        }

        @Override
        public void heroHovered() {
            // Game hover takes the pointer over from the stage.
            stage.resetPointer();
        }

        @Override
        public void releaseGameInput() {
            // A slot that has no session leaves nothing to release.
            NsoSession session = kernel.session(drivenSlot);
            if (session != null) {
                session.releaseHeldKeys();
            }
        }

        @Override
        public int windowWidth() {
            return Gdx.graphics.getWidth();
        }

        @Override
        public int windowHeight() {
            return Gdx.graphics.getHeight();
        }

        @Override
        public int canvasWidth() {
            NsoSession session = kernel.session(drivenSlot);
            // Without a session the canvas size falls back to 640 by 360, which the router then
            // uses.
            return session == null ? 640 : session.canvasWidth();
        }

        @Override
        public int canvasHeight() {
            NsoSession session = kernel.session(drivenSlot);
            return session == null ? 360 : session.canvasHeight();
        }
    }

    /**
     * Holds the latest snapshot that arrives before the stage is attached and publishes it
     * on attach.
     */
    private static final class SnapshotRelay implements Consumer<FleetUiSnapshot> {
        /**
         * Both fields are guarded by the relay's monitor; only the newest early snapshot is kept,
         * and earlier ones are overwritten.
         */
        private FleetRootStage target;
        private FleetUiSnapshot waiting;

        @Override
        public synchronized void accept(FleetUiSnapshot snapshot) {
            if (target != null) {
                // After attach, snapshots are published straight away on the thread that delivers
                // them.
                target.publish(snapshot);
            } else {
                waiting = snapshot;
            }
        }

        synchronized void attach(FleetRootStage stage) {
            target = stage;
            if (waiting != null) {
                stage.publish(waiting);
                // Cleared so that the buffered snapshot is published only once.
                waiting = null;
            }
        }
    }
}
