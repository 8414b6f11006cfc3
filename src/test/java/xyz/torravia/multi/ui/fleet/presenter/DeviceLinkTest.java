/*
 * Covers device linking through DefaultLinkScreens against a local WebStandIn server, and the
 * tracing wrapper around the fleet UI actions. The link test starts a link, checks the URL and
 * code handed to the host, visits the URL as a browser would, and polls until the link completes.
 * It then confirms that a new plane on the same directory still knows the account, and that a
 * start with the server gone leaves an error modal open. The tracing test checks that an action's
 * span trace survives a hop to another thread.
 */
package xyz.torravia.multi.ui.fleet.presenter;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import xyz.torravia.multi.control.FleetEvent;
import xyz.torravia.multi.fleet.FleetControlPlane;
import xyz.torravia.multi.fleet.FleetEventLog;
import xyz.torravia.multi.kernel.KernelPlatform;
import xyz.torravia.multi.link.DeviceLinkClientInfo;
import xyz.torravia.multi.link.UrlConnectionLinkHttp;
import xyz.torravia.multi.telemetry.FleetTracer;
import xyz.torravia.multi.telemetry.TraceContext;
import xyz.torravia.multi.ui.fleet.model.FleetRoute;
import xyz.torravia.multi.ui.fleet.model.FleetUiActions;
import xyz.torravia.multi.ui.fleet.model.FleetUiSnapshot;
import xyz.torravia.web.WebStandIn;

class DeviceLinkTest {
    @TempDir Path dir;

    FleetControlPlane plane() {
        // One slot and no sessions; only the link side of the plane is used. A second plane built
        // here reads back what the first one stored under the same directory.
        return new FleetControlPlane(1, slot -> null, new KernelPlatform() {
            public Path rmsRoot(int slot) { return dir.resolve("rms"); }
            public Runnable windowRaiser() { return () -> { }; }
            public void sessionEnded(int slot) { }
        }, dir.resolve("rms"), null, DeviceLinkClientInfo.desktop("test", "0"), 8_000_000L, false);
    }

    @Test
    void visitingTheUrlLinksTheDeviceForGood() throws Exception {
        HttpServer web = WebStandIn.start(0, dir.resolve("reports"), false, "operator");
        String base = "http://127.0.0.1:" + web.getAddress().getPort();
        // Set before the plane is built so that linking targets the local server.
        System.setProperty("nso.webBase", base);
        FleetControlPlane plane = plane();
        List<String> host = new ArrayList<>();
        AtomicBoolean linked = new AtomicBoolean();
        DefaultLinkScreens link = new DefaultLinkScreens(plane, new LinkHostActions() {
            public void openUrl(String url) { host.add(url); }
            public void copyText(String text) { host.add(text); }
        }, () -> linked.set(true), "Máy tính test");
        link.start();
        FleetUiSnapshot.Link shown = link.state();
        assertTrue(shown.modalOpen);
        link.openBrowser();
        link.copyCode();
        // The host got the shown URL and then the code, in the order of the two calls.
        assertEquals(List.of(shown.url, shown.code), host);
        link.poll();
        // Nothing links until the URL has been visited.
        assertFalse(linked.get());
        UrlConnectionLinkHttp browser = new UrlConnectionLinkHttp(2000, 2000);
        // Visiting the link URL is what completes the link on the server side.
        assertEquals(200, browser.get(shown.url, Map.of()).status());
        // An error answer is a response with the error body, not an exception.
        assertEquals(404, browser.get(base + "/link/NOPE", Map.of()).status());
        link.poll();
        // The next poll sees the completed link: it fires the callback, closes the modal and takes
        // the account name the server was started with.
        assertTrue(linked.get());
        assertFalse(link.state().modalOpen);
        assertEquals("operator", link.state().account);
        assertTrue(plane.eventLog().read(0, 100).stream().map(FleetEvent::name).toList()
                .containsAll(List.of("link.start", "link.linked")));
        plane.close();
        // A fresh plane on the same directory reports the same linked account.
        assertEquals("operator", plane().linkedAccount());
        // With the service gone the modal stays open with an error until cancelled.
        web.stop(0);
        link.start();
        assertTrue(link.state().modalOpen);
        assertNull(link.state().code);
        assertNotNull(link.state().status);
        link.cancel();
        assertFalse(link.state().modalOpen);
    }

    @Test
    void anActionRunsInAUiSpanWhoseTraceItsWorkKeeps() throws Exception {
        FleetEventLog log = new FleetEventLog();
        AtomicReference<Runnable> handedOn = new AtomicReference<>();
        AtomicReference<String> seen = new AtomicReference<>();
        TracingFleetUiActions tracing = new TracingFleetUiActions((FleetUiActions) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{FleetUiActions.class}, (p, m, a) -> {
                    // focusTile throws so the exception path can be checked. Every other call
                    // wraps a runnable in the current trace context and hands it back.
                    if (m.getName().equals("focusTile")) throw new IllegalStateException();
                    handedOn.set(TraceContext.wrap(() -> seen.set(TraceContext.current().traceId())));
                    return null;
                }), new FleetTracer(log));
        FleetUiActions actions = tracing.asProxy();
        actions.navigate(FleetRoute.POOL);
        // navigate runs inside a ui.navigate span, and the target's wrapped runnable captured that
        // span's context.
        FleetEvent span = log.read(0, 10).get(0);
        assertEquals("ui.navigate", span.name());
        assertEquals(span.traceId(), tracing.lastTraceId());
        Thread worker = new Thread(handedOn.get());
        worker.start();
        worker.join();
        // Run later on another thread, the wrapped runnable still sees the span's trace id.
        assertEquals(span.traceId(), seen.get());
        // The target's own exception comes out, not the reflection wrapper.
        assertThrows(IllegalStateException.class, () -> actions.focusTile(1));
    }
}
