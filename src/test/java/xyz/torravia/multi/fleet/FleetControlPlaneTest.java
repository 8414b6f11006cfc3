/*
 * Runs a fleet control plane end to end over proxy game sessions and checks that a pool login
 * command, its alerts and its telemetry reach both the plane's event log and a JFR recording. Each
 * fake session reads its login state from the shared `states` map and writes it back on login. The
 * test can therefore take a slot offline by writing the map, and the plane's own ticks pick up the
 * change. `waitFor` polls the active alerts until they match, and `events` filters the log by
 * event name.
 */
package xyz.torravia.multi.fleet;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import jdk.jfr.Recording;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import xyz.torravia.multi.NsoSession;
import xyz.torravia.multi.control.AlertCause;
import xyz.torravia.multi.control.FleetEvent;
import xyz.torravia.multi.control.LoginState;
import xyz.torravia.multi.control.SessionTelemetrySnapshot;
import xyz.torravia.multi.kernel.KernelPlatform;
import xyz.torravia.multi.ui.fleet.model.PoolLoginAction;

class FleetControlPlaneTest {
    @TempDir Path dir;
    /**
     * The test thread and the proxies both write this map while the plane ticks on its own
     * schedule, so it is a concurrent map.
     */
    final Map<Integer, LoginState> states = new ConcurrentHashMap<>();
    /**
     * Counts each call to the window raiser that the fake platform hands to the plane.
     */
    final AtomicInteger raised = new AtomicInteger();
    FleetControlPlane plane;

    // A game without a window; login fails without a password (a6).
    NsoSession fake(int slot) {
        states.put(slot, LoginState.OFFLINE);
        return (NsoSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{NsoSession.class},
                (p, m, a) -> switch (m.getName()) {
                    // The second argument is the password, so a null one gives FAILED and any
                    // other gives IN_GAME.
                    case "login" -> states.put(slot, a[1] == null ? LoginState.FAILED : LoginState.IN_GAME);
                    case "telemetry" -> new SessionTelemetrySnapshot(slot, states.get(slot), "c", 1, 1, 1, 1, 1, 1,
                            1, 1, SessionTelemetrySnapshot.AutoActivity.IDLE,
                            SessionTelemetrySnapshot.ManualOverride.NONE, 0, 0, 0, 0);
                    // Primitive-returning methods get false or 0, because a handler that returns
                    // null for a primitive return type throws on unboxing.
                    default -> m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
                });
    }

    void waitFor(AlertCause cause, int slot, boolean active) throws InterruptedException {
        // Loops until the alert's presence equals `active`, allowing 50 tries 100 ms apart, about
        // five seconds, before the assertion fails.
        for (int i = 0; active != plane.activeAlerts().stream().anyMatch(a -> a.cause() == cause && a.slot() == slot);
             i++) {
            assertTrue(i < 50);
            Thread.sleep(100);
        }
    }

    List<FleetEvent> events(String name) {
        return plane.eventLog().read(0, 999).stream().filter(e -> e.name().equals(name)).toList();
    }

    @Test
    void poolCommandsAlertsAndTelemetryReachLogAndSink() throws Exception {
        Files.createDirectories(dir.resolve("fleet"));
        Files.writeString(dir.resolve("fleet/accounts.properties"), "accounts=a1,a2,a3,a4,a5,a6");
        // There is no vault entry for a6, which is why its login gets a null password and fails.
        Files.writeString(dir.resolve("fleet/vault.properties"), "a1=x\na2=x\na3=x\na4=x\na5=x");
        plane = new FleetControlPlane(12, this::fake, new KernelPlatform() {
            public Path rmsRoot(int slot) { return dir.resolve("rms/" + slot); }
            public Runnable windowRaiser() { return raised::incrementAndGet; }
            public void sessionEnded(int slot) { }
        }, dir.resolve("rms"), null, null, 1_000_000, true);
        // Runs the submitted tasks inline on the calling thread.
        plane.setGlExecutor(Runnable::run);
        Recording rec = new Recording();
        // Only these two JFR event types are recorded, so the trace-id count below covers just
        // these.
        rec.enable("nso.SessionTelemetry");
        rec.enable("nso.CommandApplied");
        rec.start();
        plane.poolLogin("p1", PoolLoginAction.LOGIN);
        // Slot 6 comes last in a tick, so by then slots 1..5 have been seen in game.
        waitFor(AlertCause.LOGIN_FAILED, 6, true);
        rec.stop();
        // The operator closed slot 2's login; slot 4 drops by itself.
        plane.closeLogin(2);
        // The fakes report these states on the next telemetry call, which the plane sees as slot 2
        // and slot 4 going offline.
        states.put(2, LoginState.OFFLINE);
        states.put(4, LoginState.OFFLINE);
        waitFor(AlertCause.DISCONNECTED, 4, true);
        assertEquals(3, plane.activeAlerts().get(1).tier());
        // Logging in with a password sets slot 4 back to IN_GAME, so its DISCONNECTED alert should
        // clear.
        plane.kernel().session(4).login("a4", "x".toCharArray());
        waitFor(AlertCause.DISCONNECTED, 4, false);
        // The raiser runs after the alert is listed; a later tick cleared it, so it has run.
        assertEquals(1, raised.get());
        plane.poolLogin("p1", PoolLoginAction.LOGOUT);
        assertEquals(0, plane.kernel().openCount());
        waitFor(AlertCause.LOGIN_FAILED, 6, false);
        plane.close();
        // LOGIN_FAILED on 6 and DISCONNECTED on 4; none for the closed login or the logout.
        assertEquals(2, events("alert.raised").size());
        FleetEvent command = events("pool.login").get(0);
        // The slot open is logged as a child span of the pool command.
        assertEquals(command.spanId(), events("slot.open").get(0).parentSpanId());
        rec.dump(dir.resolve("r"));
        List<RecordedEvent> recorded = RecordingFile.readAllEvents(dir.resolve("r"));
        // Counts the recorded events that carry the pool command's trace id.
        assertEquals(6, recorded.stream().filter(e -> e.hasField("traceId") && command.traceId().equals(e.getString("traceId"))).count());
        assertTrue(recorded.stream().anyMatch(e -> e.hasField("loginState") && "IN_GAME".equals(e.getString("loginState"))));
    }
}
