/*
 * Runs the device-link flow against the link web service. start requests a code and URL, and poll
 * is called repeatedly until the service answers linked; the account and token are then saved
 * through the control plane and onLinked runs. The code, url and status fields are the whole flow
 * state, and state() turns them into the snapshot's Link, with the modal open exactly while status
 * is set. Each step is recorded as a span in the plane's event log.
 */
package xyz.torravia.multi.ui.fleet.presenter;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.util.Map;
import xyz.torravia.multi.control.CommandOrigin;
import xyz.torravia.multi.control.FleetEvent;
import xyz.torravia.multi.endpoint.HostEndpointSettings;
import xyz.torravia.multi.fleet.FleetControlPlane;
import xyz.torravia.multi.link.DeviceLinkClientInfo;
import xyz.torravia.multi.link.LinkEndpoint;
import xyz.torravia.multi.link.LinkHttp;
import xyz.torravia.multi.link.UrlConnectionLinkHttp;
import xyz.torravia.multi.telemetry.FleetTracer;
import xyz.torravia.multi.ui.fleet.model.FleetUiSnapshot;

/** The device link: a code and URL that a person approves in a browser. Called on the presenter thread only. */
public final class DefaultLinkScreens {
    private final FleetControlPlane plane;
    private final LinkHostActions host;
    private final Runnable onLinked;
    private final String deviceLabel;
    private final FleetTracer tracer;
    /**
     * Computed once per instance from the current host endpoint settings, given the production
     * link endpoint's web base.
     */
    private final String base = HostEndpointSettings.current().webBase(LinkEndpoint.production().webBase());
    private final UrlConnectionLinkHttp http = new UrlConnectionLinkHttp(5000, 5000);
    private String code;
    private String url;
    private String status;

    public DefaultLinkScreens(FleetControlPlane plane, LinkHostActions host, Runnable onLinked, String deviceLabel) {
        this.plane = plane;
        this.host = host;
        this.onLinked = onLinked;
        this.deviceLabel = deviceLabel;
        this.tracer = new FleetTracer(plane.eventLog());
    }

    public void start() {
        try (FleetTracer.Span span = tracer.span(FleetEvent.Kind.LINK, "link.start", CommandOrigin.USER, null)) {
            // Clears any earlier attempt first, so a failed start leaves only the error status and
            // no stale code for poll.
            close();
            try {
                DeviceLinkClientInfo info = plane.clientInfo();
                JsonObject reply = post("/api/link/start", Map.of("device", deviceLabel,
                        "platform", info.platform(), "os", info.os(), "appVersion", info.appVersion()));
                // A reply missing code or url throws an unchecked exception and lands in the same
                // catch as a network failure.
                code = reply.get("code").getAsString();
                url = reply.get("url").getAsString();
                status = "Đang chờ xác nhận...";
            } catch (IOException | RuntimeException e) {
                // The modal stays open with the error until the operator cancels it.
                status = "Không tạo được mã liên kết, hãy thử lại.";
                span.level("WARN").outcome("FAILED").attr("error", e.toString());
            }
        }
    }

    public void cancel() {
        // The span is opened and closed at once only to record the cancel; close then hides the
        // modal, because status becomes null.
        tracer.span(FleetEvent.Kind.LINK, "link.cancel", CommandOrigin.USER, null).close();
        close();
    }

    public void openBrowser() {
        if (url != null) host.openUrl(url);
    }

    public void copyCode() {
        host.copyText(code);
    }

    public void poll() {
        // Nothing to poll before a successful start or after close.
        if (code == null) return;
        try {
            JsonObject reply = post("/api/link/poll", Map.of("code", code));
            // Any status other than linked returns quietly and leaves the modal as it is.
            if (!"linked".equals(reply.get("status").getAsString())) return;
            String account = reply.get("account").getAsString();
            // The token is saved before close, so if saving throws, the catch keeps the code for
            // the next poll.
            plane.saveLink(account, reply.get("token").getAsString());
            tracer.span(FleetEvent.Kind.LINK, "link.linked", CommandOrigin.SYSTEM, null).attr("account", account).close();
            close();
            onLinked.run();
        } catch (IOException | RuntimeException e) {
            // The next tick polls again.
            status = "Mất kết nối, đang thử lại...";
        }
    }

    public FleetUiSnapshot.Link state() {
        // modalOpen follows status: start always sets it, and close clears it.
        return new FleetUiSnapshot.Link(plane.linkedAccount(), status != null, code, url, status);
    }

    // The modal is open while it has a status to show.
    private void close() {
        code = null;
        url = null;
        status = null;
    }

    private JsonObject post(String path, Map<String, String> body) throws IOException {
        LinkHttp.Response reply = http.post(base + path,
                Map.of("Content-Type", "application/json"), new Gson().toJson(body));
        // A reply other than 200 becomes an IOException, so callers handle HTTP errors and network
        // errors on one path.
        if (reply.status() != 200) throw new IOException("HTTP " + reply.status());
        // A body that is not a JSON object throws an unchecked exception, which both callers also
        // catch.
        return JsonParser.parseString(reply.body()).getAsJsonObject();
    }
}
