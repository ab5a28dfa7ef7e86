// Stand-in for the data-collection SDK's backend, which can't be had: a small HTTP server on this
// machine that takes the analytics requests (POST /mp/collect, bodies kept in the list below) and
// serves a plain page for the web analysis KPI (GET /). Start it on a free port and point the SDK at
// it with the system properties "weplansdk.analytics.url" = getUrl() + "mp/collect" and
// "weplansdk.web.url" = getUrl().
package server.weplansdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WeplanSdkServer {
    public final List<String> analyticsRequests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public WeplanSdkServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mp/collect", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) { send(exchange, 405, "text/plain", ""); return; }
            try (InputStream in = exchange.getRequestBody()) {
                analyticsRequests.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            send(exchange, 204, "text/plain", null);
        });
        server.createContext("/", exchange -> send(exchange, 200, "text/html",
                "<html><head><title>Weplan</title></head><body><p>Web analysis page</p></body></html>"));
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (body == null) { exchange.sendResponseHeaders(code, -1); exchange.close(); return; }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    public WeplanSdkServer start() { server.start(); return this; }

    public void stop() { server.stop(0); }

    public String getUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public static void main(String[] args) throws IOException {
        WeplanSdkServer s = new WeplanSdkServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("Listening on " + s.getUrl());
    }
}
