/*
 * Turns the fleet's topology, per-slot telemetry, alerts and link state into an immutable
 * FleetUiSnapshot every 500 ms. It keeps the latest snapshot for snapshot(), hands each one to the
 * out consumer, and plays a sound the first time each alert id appears. Operator actions arrive
 * through the FleetUiActions methods, and act wraps each one so it runs on the actions executor
 * and is followed at once by a publish. Route, open pool and hero are kept here and read back into
 * every snapshot. Kernel calls that set the stage, move the focus or send chat are passed on to
 * the gl executor.
 */
package xyz.torravia.multi.ui.fleet.presenter;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import xyz.torravia.multi.NsoSession;
import xyz.torravia.multi.control.AlertEvent;
import xyz.torravia.multi.control.LoginState;
import xyz.torravia.multi.control.SessionTelemetrySnapshot;
import xyz.torravia.multi.fleet.FleetControlPlane;
import xyz.torravia.multi.fleet.FleetPool;
import xyz.torravia.multi.fleet.PoolSlot;
import xyz.torravia.multi.ui.fleet.model.FleetRoute;
import xyz.torravia.multi.ui.fleet.model.FleetUiActions;
import xyz.torravia.multi.ui.fleet.model.FleetUiSnapshot;
import xyz.torravia.multi.ui.fleet.model.PoolLoginAction;

/** Builds the window's view model twice a second and carries out the operator's actions. */
public final class FleetUiPresenter implements FleetUiActions {
    private final FleetControlPlane plane;
    private final DefaultLinkScreens link;
    private final Consumer<FleetUiSnapshot> out;
    private final AlertSound sound;
    private final LongSupplier clock;
    private final DateTimeFormatter hms;
    private final Executor actions;
    private final Executor gl;
    private final ScheduledFuture<?> ticks;
    // Actions and ticks share the presenter thread.
    private FleetRoute route = FleetRoute.ROSTER;
    private String openPool;
    private int hero;
    private final Set<String> sounded = new HashSet<>();
    /**
     * Volatile, so snapshot() called from another thread sees the whole latest snapshot once it is
     * assigned.
     */
    private volatile FleetUiSnapshot snapshot;

    public FleetUiPresenter(FleetControlPlane plane, DefaultLinkScreens link, Consumer<FleetUiSnapshot> out,
                            AlertSound sound, LongSupplier clock, ZoneId zone, ScheduledExecutorService scheduler,
                            Executor actions, Executor gl) {
        this.plane = plane;
        this.link = link;
        this.out = out;
        this.sound = sound;
        this.clock = clock;
        // Formats the clock's epoch milliseconds as wall time in the given zone; for example, 0 ms
        // in UTC gives 00:00:00.
        this.hms = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(zone);
        this.actions = actions;
        this.gl = gl;
        // A zero initial delay publishes the first snapshot at once rather than half a second
        // after construction.
        ticks = scheduler.scheduleAtFixedRate(this::tick, 0, 500, TimeUnit.MILLISECONDS);
    }

    public FleetUiSnapshot snapshot() {
        return snapshot;
    }

    public void close() {
        ticks.cancel(false);
    }

    private void tick() {
        try {
            // Polled before publish, so the link state in this snapshot is as fresh as this tick
            // can make it.
            link.poll();
            publish();
        } catch (RuntimeException e) {
            // A throw would end the fixed-rate ticks for good.
            System.out.println("fleet ui: snapshot failed: " + e);
        }
    }

    private synchronized void publish() {
        boolean heroShown = false;
        int accounts = 0;
        List<FleetUiSnapshot.Pool> pools = new ArrayList<>();
        for (FleetPool pool : plane.topology().snapshot().pools()) {
            List<FleetUiSnapshot.Seat> seats = new ArrayList<>();
            int inGame = 0;
            for (PoolSlot seat : pool.slots()) {
                SessionTelemetrySnapshot t = plane.model().snapshot(seat.slot());
                // A slot with no telemetry yet gets a null state, an empty name and level 0
                // instead of being skipped, so every seat in the topology appears.
                LoginState state = t == null ? null : t.loginState();
                if (state == LoginState.IN_GAME) inGame++;
                // Counts seats that hold an account across all pools. This total, together with
                // whether an account is linked, forms the onboarding block.
                if (seat.accountId() != null) accounts++;
                // True only when the hero slot belongs to the open pool, so a hero left over from
                // another pool is not reported.
                heroShown |= seat.slot() == hero && pool.id().equals(openPool);
                seats.add(new FleetUiSnapshot.Seat(seat.accountId(), seat.slot(), state,
                        t == null ? "" : t.characterName(), t == null ? 0 : t.level()));
            }
            pools.add(new FleetUiSnapshot.Pool(pool.id(), seats, inGame));
        }
        List<AlertEvent> alerts = plane.activeAlerts();
        // Ids are unique per raise, so the first sight of an id is a new alert.
        for (AlertEvent a : alerts) {
            if (sounded.add(a.alertId())) sound.play(a.tier());
        }
        // The hero slot is reported only on the pool screen with the hero inside it. For example,
        // hero 3 in open pool p1 gives 3 on POOL, but 0 on ROSTER or when a pool without slot 3 is
        // open.
        FleetUiSnapshot s = new FleetUiSnapshot(route, pools, openPool, route == FleetRoute.POOL && heroShown ? hero : 0, alerts,
                link.state(), new FleetUiSnapshot.Onboarding(plane.linkedAccount() != null, accounts),
                hms.format(Instant.ofEpochMilli(clock.getAsLong())));
        snapshot = s;
        out.accept(s);
    }

    // Republished at once, not at the next tick.
    private void act(Runnable action) {
        actions.execute(() -> {
            action.run();
            publish();
        });
    }

    private void show(String poolId) {
        // The slot numbers are read now into an array, so the gl task stages the pool exactly as
        // it was when it was opened.
        int[] slots = plane.topology().snapshot().pool(poolId).slots().stream().mapToInt(PoolSlot::slot).toArray();
        route = FleetRoute.POOL;
        openPool = poolId;
        // Route and open pool change on this thread, while the kernel's stage is set later on the
        // gl executor.
        gl.execute(() -> plane.kernel().setStage(slots));
    }

    private void focus(int slot) {
        hero = slot;
        gl.execute(() -> plane.kernel().focus(slot));
    }

    @Override
    public void navigate(FleetRoute to) {
        act(() -> {
            // The pool screen needs an open pool: without one it opens the first.
            if (to == FleetRoute.POOL && openPool == null) show(plane.topology().snapshot().pools().get(0).id());
            else route = to;
        });
    }

    @Override public void openPool(String poolId) { act(() -> show(poolId)); }
    @Override public void poolLogin(String poolId, PoolLoginAction action) { act(() -> plane.poolLogin(poolId, action)); }
    @Override public void focusTile(int slot) { act(() -> focus(slot)); }

    @Override
    public void focusAccount(String account) {
        act(() -> {
            int slot = plane.slotAssignments().slotOf(account);
            // Only a positive slot is treated as an assignment; any other value leaves the hero as
            // it was.
            if (slot > 0) focus(slot);
        });
    }

    @Override public void startLink() { act(link::start); }
    @Override public void cancelLink() { act(link::cancel); }
    @Override public void openLinkInBrowser() { act(link::openBrowser); }
    @Override public void copyLinkCode() { act(link::copyCode); }

    @Override
    public void sendChat(String line) {
        act(() -> {
            // The hero is copied before the hand-off, so the line goes to the slot that was hero
            // when it was sent, even if a later focus runs first. When that slot has no session,
            // the line is dropped.
            int slot = hero;
            gl.execute(() -> {
                NsoSession session = plane.kernel().session(slot);
                if (session != null) session.chat(line);
            });
        });
    }
}
