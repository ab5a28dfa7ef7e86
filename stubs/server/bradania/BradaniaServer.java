// Stand-in for the measurement SDK's (com.bradania) configuration and upload server, which can't be had:
// a small HTTP server on this machine. POST /config answers the "config" object of its data file (the
// jobs, settings and server addresses the config worker runs by), POST /servers the "servers" list;
// POST /logPM (gzip+base64 passive logs), /logc, /logs, /logw, /logA and /logCI take the uploads and keep
// them by path; POST /mls answers the "mls" location of the data file, or 404. Start it on a free port
// and point the SDK at it with the system property "bradania.server.url" = getUrl().
package server.bradania;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public class BradaniaServer {
    private final JSONObject data;
    /** Bodies received per path (the /logPM ones decoded). */
    public final Map<String, List<String>> uploads = new ConcurrentHashMap<>();
    private HttpServer server;

    /** dataFile: JSON with "config", "servers" and optionally "mls". */
    public BradaniaServer(Path dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
    }

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public List<String> received(String path) {
        return uploads.getOrDefault(path, Collections.<String>emptyList());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        try {
            route(exchange, path, body);
        } catch (JSONException e) {
            answer(exchange, 500, "{}");
        }
    }

    private void route(HttpExchange exchange, String path, String body) throws IOException, JSONException {
        switch (path) {
            case "/config":
                keep(path, body);
                answer(exchange, 200, data.getJSONObject("config").toString());
                break;
            case "/servers":
                keep(path, body);
                answer(exchange, 200, data.getJSONArray("servers").toString());
                break;
            case "/mls":
                keep(path, body);
                if (data.has("mls")) {
                    answer(exchange, 200, data.getJSONObject("mls").toString());
                } else {
                    answer(exchange, 404, "{\"error\":\"not found\"}");
                }
                break;
            case "/logPM":
                keep(path, gunzip(body));
                answer(exchange, 200, "{}");
                break;
            case "/logc":
            case "/logs":
            case "/logw":
            case "/logA":
            case "/logCI":
                keep(path, body);
                answer(exchange, 200, "{}");
                break;
            default:
                answer(exchange, 404, "{}");
        }
    }

    private void keep(String path, String body) {
        uploads.computeIfAbsent(path, p -> Collections.synchronizedList(new ArrayList<String>())).add(body);
    }

    /** The passive log travels gzip-compressed and base64-encoded. */
    private static String gunzip(String base64) throws IOException {
        byte[] zipped = Base64.getDecoder().decode(base64.trim());
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
