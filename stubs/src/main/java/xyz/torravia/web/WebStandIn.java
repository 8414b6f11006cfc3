// A plain stand-in for the product's web service and its edge, for local runs and tests: the device
// link, the edge trace and the diagnostics upload, served on 127.0.0.1.
package xyz.torravia.web;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class WebStandIn {
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static HttpServer start(int port, Path reportDir, boolean failFirst, String account) throws IOException {
        Files.createDirectories(reportDir);
        // code -> "" while pending, the device token once its page was visited
        Map<String, String> codes = new ConcurrentHashMap<>();
        AtomicBoolean failNext = new AtomicBoolean(failFirst);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/link/start", ex -> {
            ex.getRequestBody().readAllBytes();
            String code = pick("ABCDEFGHJKLMNPQRSTUVWXYZ", 4) + "-" + pick("23456789", 4);
            codes.put(code, "");
            json(ex, 200, Map.of("code", code,
                    "url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/link/" + code));
        });
        server.createContext("/link/", ex -> {
            String code = ex.getRequestURI().getPath().substring("/link/".length());
            boolean known = codes.computeIfPresent(code, (k, v) -> v.isEmpty() ? hex(16) : v) != null;
            send(ex, known ? 200 : 404, "text/html; charset=utf-8", known
                    ? "<html><body><p>Thiết bị đã được liên kết. Bạn có thể đóng trang này.</p></body></html>"
                    : "<html><body><p>Không tìm thấy mã.</p></body></html>");
        });
        server.createContext("/api/link/poll", ex -> {
            Map<?, ?> req = GSON.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class);
            String token = codes.get(String.valueOf(req.get("code")));
            if (token == null) json(ex, 404, Map.of("error", "unknown code"));
            else json(ex, 200, token.isEmpty() ? Map.of("status", "pending")
                    : Map.of("status", "linked", "account", account, "token", token));
        });
        // The trace body here has only four lines, with colo fixed to LOCAL and tls and warp
        // always off, while the public edge trace endpoint also returns lines such as ip, ts, loc
        // and sni.
        server.createContext("/cdn-cgi/trace", ex -> send(ex, 200, "text/plain",
                "colo=LOCAL\nhttp=" + ex.getProtocol() + "\ntls=off\nwarp=off\n"));
        HttpHandler report = ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (ex.getHttpContext().getPath().startsWith("/api/") && failNext.getAndSet(false)) {
                json(ex, 503, Map.of("error", "unavailable"));
                return;
            }
            String id = hex(6);
            Files.write(reportDir.resolve(id + ".json"), body);
            // This stub sets cf-ray only on the reply to a stored report, while the edge adds that
            // header to every response it passes on, error replies included.
            ex.getResponseHeaders().set("cf-ray", hex(8) + "-LOCAL");
            json(ex, 200, Map.of("reportId", id));
        };
        server.createContext("/api/diagnostics", report);
        server.createContext("/cdn-cgi/diagnostics", report);
        server.start();
        return server;
    }

    private static String pick(String alphabet, int n) {
        StringBuilder b = new StringBuilder(n);
        for (int i = 0; i < n; i++) b.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return b.toString();
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json", GSON.toJson(body));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        int port = 8787;
        Path dir = Path.of("web-reports");
        boolean failFirst = false;
        String account = "operator";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--dir" -> dir = Path.of(args[++i]);
                case "--fail-first" -> failFirst = true;
                case "--account" -> account = args[++i];
                default -> throw new IllegalArgumentException("unknown argument: " + args[i]);
            }
        }
        HttpServer server = start(port, dir, failFirst, account);
        System.out.println("web stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + ", reports in " + dir.toAbsolutePath());
    }
}
