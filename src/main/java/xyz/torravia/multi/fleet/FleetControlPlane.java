/*
 * Runs the fleet from both the kernel's side and the operator's side. The constructor reads the
 * account list and the device link from files under the data folder. It then builds the kernel
 * with itself as the ControlPlane, followed by the topology and model, and starts a one-second
 * tick. Pool commands are traced and sent to the telemetry sink on the caller's thread, then
 * applied on the GL executor. The kernel reports openings through slotChanged, which resets
 * per-slot flags. The tick thread reads the model, logs login changes and keeps the alert map,
 * which activeAlerts copies for any thread.
 */
package xyz.torravia.multi.fleet;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntFunction;
import xyz.torravia.multi.NsoSession;
import xyz.torravia.multi.control.AlertCause;
import xyz.torravia.multi.control.AlertEvent;
import xyz.torravia.multi.control.CommandOrigin;
import xyz.torravia.multi.control.FleetEvent;
import xyz.torravia.multi.control.HostCredentialVault;
import xyz.torravia.multi.control.LoginState;
import xyz.torravia.multi.control.SessionTelemetrySnapshot;
import xyz.torravia.multi.kernel.ControlPlane;
import xyz.torravia.multi.kernel.KernelPlatform;
import xyz.torravia.multi.kernel.StagedSessionHostKernel;
import xyz.torravia.multi.link.DeviceLinkClientInfo;
import xyz.torravia.multi.telemetry.FleetTracer;
import xyz.torravia.multi.telemetry.TelemetryEventSink;
import xyz.torravia.multi.telemetry.TraceContext;
import xyz.torravia.multi.ui.fleet.model.PoolLoginAction;

/**
 * The fleet's control plane: the accounts and pools from {@code dataDir/fleet/}, pool login and logout, and a
 * tick each second that samples the open slots into the telemetry sink and raises and clears alerts.
 */
public final class FleetControlPlane implements ControlPlane {
    private final int sessionCount;
    private final KernelPlatform platform;
    private final Path dataDir;
    private final HostCredentialVault vault;
    private final DeviceLinkClientInfo clientInfo;
    private final FleetEventLog log = new FleetEventLog();
    private final FleetTracer tracer = new FleetTracer(log);
    private final TelemetryEventSink sink = TelemetryEventSink.load();
    private final SlotAssignments assignments;
    private final FleetTopology topology;
    private final StagedSessionHostKernel kernel;
    private final FleetModel model;
    /**
     * A single daemon thread, so ticks never overlap and never keep the process alive.
     */
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "fleet-control-tick");
        t.setDaemon(true);
        return t;
    });
    /**
     * Incremented once per seat command, so each seat gets a distinct revision and command id.
     */
    private final AtomicLong revision = new AtomicLong();
    // Slots whose login the operator closed, and slots seen IN_GAME, since they last opened.
    private final Set<Integer> loginClosed = ConcurrentHashMap.newKeySet();
    private final Set<Integer> seenInGame = ConcurrentHashMap.newKeySet();
    // Tick thread only: each slot's state at the last tick (null = closed) and the alert counter.
    private final LoginState[] lastState;
    /**
     * Numbers alert raises across all slots and causes; only alert() on the tick thread touches
     * it, so it needs no lock.
     */
    private int alertSeq;
    /** Active alerts by cause and slot, in raise order. */
    private final Map<String, AlertEvent> alerts = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Volatile because setGlExecutor and poolLogin may run on different threads; poolLogin uses it
     * directly, so it must be set before the first pool command.
     */
    private volatile Executor gl;
    private volatile String linkedAccount;

    public FleetControlPlane(int sessionCount, IntFunction<NsoSession> factory, KernelPlatform platform, Path rmsHome,
                             HostCredentialVault vault, DeviceLinkClientInfo clientInfo, long budgetNanos,
                             boolean fleet36) {
        this.sessionCount = sessionCount;
        this.platform = platform;
        // The data folder is taken as rmsHome's parent, and every fleet file is read from its
        // fleet subfolder.
        this.dataDir = rmsHome.getParent();
        // A null vault means the vault is loaded from fleet/vault.properties instead.
        this.vault = vault != null ? vault : HostCredentialVault.open(dataDir.resolve("fleet/vault.properties"));
        this.clientInfo = clientInfo;
        // The -1 limit keeps empty entries, so accounts=a1,,a3 gives three entries with no account
        // in slot 2. An unset list yields one blank entry, leaving every slot empty.
        List<String> accounts = Arrays.asList(
                load(dataDir.resolve("fleet/accounts.properties")).getProperty("accounts", "").split(",", -1));
        // Entries past sessionCount are dropped.
        assignments = new SlotAssignments(accounts.subList(0, Math.min(accounts.size(), sessionCount)));
        String linked = load(dataDir.resolve("fleet/link.properties")).getProperty("account", "").trim();
        linkedAccount = linked.isEmpty() ? null : linked;
        // Indexed by slot number, so index 0 is unused.
        lastState = new LoginState[sessionCount + 1];
        // The kernel receives this object as its ControlPlane, which is how slotChanged gets
        // called.
        kernel = new StagedSessionHostKernel(sessionCount, factory, platform, this, System::nanoTime, budgetNanos);
        topology = new FleetTopology(sessionCount, fleet36, assignments);
        model = new FleetModel(kernel, sessionCount);
        // Scheduled last, after every field the tick reads has been set; the first tick comes one
        // second later.
        ticker.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
    }

    /** Where kernel work (open, login, close) runs: the window's render thread. */
    public void setGlExecutor(Executor gl) {
        this.gl = gl;
    }

    public StagedSessionHostKernel kernel() {
        return kernel;
    }

    /** The operator closed this slot's login: no DISCONNECTED follows until it opens again. */
    public void closeLogin(int slot) {
        loginClosed.add(slot);
    }

    public void close() {
        // Interrupts a running tick and stops later ones; the kernel and its sessions are left as
        // they are.
        ticker.shutdownNow();
    }

    public FleetEventLog eventLog() {
        return log;
    }

    public Path dataDir() {
        return dataDir;
    }

    public SlotAssignments slotAssignments() {
        return assignments;
    }

    public FleetTopology topology() {
        return topology;
    }

    public FleetModel model() {
        return model;
    }

    /** Logs every seat of the pool that has an account in (opening its slot) or out (closing it). */
    public void poolLogin(String poolId, PoolLoginAction action) {
        boolean login = action == PoolLoginAction.LOGIN;
        String type = login ? "pool.login" : "pool.logout";
        List<PoolSlot> seats = new ArrayList<>();
        // Seats without an account are left out of both the seat count and the work.
        for (PoolSlot seat : topology.snapshot().pool(poolId).slots()) if (seat.accountId() != null) seats.add(seat);
        try (FleetTracer.Span span = tracer.span(FleetEvent.Kind.COMMAND, type, CommandOrigin.USER, null)) {
            span.attr("pool", poolId).attr("seats", seats.size());
            for (PoolSlot seat : seats) {
                // Each seat takes the next revision, used both as its revision and in its command
                // id, for example pool.login-5.
                long rev = revision.incrementAndGet();
                sink.commandApplied(seat.slot(), "COMMAND", type, CommandOrigin.USER, type + "-" + rev, rev);
            }
            // The opens and closes run later on the GL executor, so the span may close before they
            // happen: it records the request, not its outcome.
            gl.execute(TraceContext.wrap(() -> {
                for (PoolSlot seat : seats) {
                    int slot = seat.slot();
                    if (login) {
                        kernel.open(slot);
                        // Null while the slot's last logout still runs: it does not open yet.
                        NsoSession session = kernel.session(slot);
                        if (session != null) session.login(seat.accountId(), vault.password(seat.accountId()));
                    } else {
                        // Marked before the close so that, while the logout runs, ticks that see a
                        // non-IN_GAME state raise no DISCONNECTED for this slot.
                        closeLogin(slot);
                        kernel.close(slot);
                    }
                }
            }));
        }
    }

    /** The raised alerts not yet cleared, oldest raise first. */
    public List<AlertEvent> activeAlerts() {
        // The synchronized map's values view must be copied under the map's own lock; otherwise a
        // raise or clear on the tick thread could break the iteration.
        synchronized (alerts) {
            return new ArrayList<>(alerts.values());
        }
    }

    public DeviceLinkClientInfo clientInfo() {
        return clientInfo;
    }

    /** The account this device is linked to, null when none. */
    public String linkedAccount() {
        return linkedAccount;
    }

    /** Keeps the link in {@code fleet/link.properties}. */
    public void saveLink(String account, String token) {
        // The file holds the account and its token and is overwritten on each save.
        Properties p = new Properties();
        p.setProperty("account", account);
        p.setProperty("token", token);
        Path file = dataDir.resolve("fleet/link.properties");
        try {
            Files.createDirectories(file.getParent());
            try (Writer w = Files.newBufferedWriter(file)) {
                p.store(w, null);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Updated only after the file is written, so a failed write keeps the previous link in
        // memory as well.
        linkedAccount = account;
    }

    @Override
    public void slotChanged(int slot, boolean open) {
        try (FleetTracer.Span span = tracer.span(FleetEvent.Kind.COMMAND, open ? "slot.open" : "slot.close",
                CommandOrigin.SYSTEM, slot)) {
            if (open) {
                // A fresh open clears both flags. A DISCONNECTED alert then needs a new IN_GAME
                // first, and an earlier operator close no longer suppresses it.
                loginClosed.remove(slot);
                seenInGame.remove(slot);
            }
        }
    }

    private void tick() {
        // A throw would cancel the schedule and with it every later alert.
        try {
            for (int slot = 1; slot <= sessionCount; slot++) {
                SessionTelemetrySnapshot s = model.snapshot(slot);
                LoginState state = s == null ? null : s.loginState();
                if (s != null) sink.sessionTelemetry(s);
                // Only a change into IN_GAME or FAILED is logged. For example, OFFLINE then
                // LOGGING_IN then IN_GAME gives one login.in_game span, and staying IN_GAME gives
                // no more.
                if (state != lastState[slot] && (state == LoginState.IN_GAME || state == LoginState.FAILED)) {
                    boolean inGame = state == LoginState.IN_GAME;
                    try (FleetTracer.Span span = tracer.span(FleetEvent.Kind.LOGIN,
                            inGame ? "login.in_game" : "login.failed", CommandOrigin.SYSTEM, slot)) {
                        span.attr("account", assignments.accountOf(slot));
                        if (!inGame) span.level("WARN").outcome("FAILED");
                    }
                }
                lastState[slot] = state;
                if (state == LoginState.IN_GAME) seenInGame.add(slot);
                // DISCONNECTED, tier 3, holds for an open slot that reached IN_GAME, has since
                // left it, and was not closed by the operator. A closed slot, with a null state,
                // clears the alert.
                alert(slot, AlertCause.DISCONNECTED, 3, state != null && state != LoginState.IN_GAME
                        && seenInGame.contains(slot) && !loginClosed.contains(slot));
                // LOGIN_FAILED, tier 2, holds exactly while the session reports FAILED.
                alert(slot, AlertCause.LOGIN_FAILED, 2, state == LoginState.FAILED);
            }
        } catch (RuntimeException e) {
            // Printed and swallowed so that the next tick still runs.
            e.printStackTrace();
        }
    }

    /** Raises the alert when its condition holds and none is active, clears the active one when it ended. */
    private void alert(int slot, AlertCause cause, int tier, boolean holds) {
        // For cause DISCONNECTED on slot 4 with alertSeq at 6, the key is DISCONNECTED-4 and the
        // raise id is DISCONNECTED-4-7; the clear reuses that id.
        String key = cause + "-" + slot;
        AlertEvent active = alerts.get(key);
        // Nothing changes when the condition already matches whether an alert is active, so each
        // raise and each clear is sent exactly once.
        if (holds == (active != null)) return;
        AlertEvent event = holds ? new AlertEvent(slot, key + "-" + ++alertSeq, tier, cause, true)
                : new AlertEvent(slot, active.alertId(), tier, cause, false);
        if (holds) alerts.put(key, event);
        else alerts.remove(key);
        try (FleetTracer.Span span = tracer.span(FleetEvent.Kind.ALERT, holds ? "alert.raised" : "alert.cleared",
                CommandOrigin.SYSTEM, slot)) {
            span.attr("alertId", event.alertId()).attr("cause", cause).attr("tier", tier);
            if (holds) span.level("WARN");
            sink.alert(event);
        }
        // Only tier-3 raises, which are DISCONNECTED here, bring the window forward; clears never
        // do.
        if (holds && tier == 3) platform.windowRaiser().run();
    }

    /**
     * A missing file gives empty Properties, so the getProperty defaults apply; an unreadable file
     * throws.
     */
    private static Properties load(Path file) {
        Properties p = new Properties();
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file)) {
                p.load(r);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return p;
    }
}
