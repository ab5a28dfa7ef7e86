// Stand-in for the GeoTruth (de.pellatec.truth) backend, which can't be had: a small HTTP server on
// this machine that checks TruthApiClient's signed requests and answers them signed the same way
// (see de.pellatec.truth.Signer). POST /anon/gt-settings (signed as GET) answers the settings JSON it
// holds; POST /anon/gt (signed as POST) records the location report and answers {"accepted":true}.
// A wrong api key or signature is answered 401. Start it on a free port and point the SDK at it with
// the system properties "geotruth.api.url" = getUrl(), "geotruth.api.key", "geotruth.api.encoded.key"
// and "geotruth.api.secret".
package server.geotruth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class GeoTruthServer {
    public final String apiKey;
    public final byte[] key;
    public final String secret;
    /** The settings JSON answered to /anon/gt-settings. */
    public volatile String settings = "{\"enabled\":true}";
    /** Decoded bodies of the location reports received. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    /** Paths of every request, refused ones included. */
    public final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    public GeoTruthServer(String apiKey, String encodedKey, String secret) {
        this.apiKey = apiKey;
        this.key = Base64.getDecoder().decode(encodedKey);
        this.secret = secret;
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

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        hits.add(path);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = path.equals("anon/gt-settings") ? "GET" : path.equals("anon/gt") ? "POST" : null;
        String nonce = exchange.getRequestHeaders().getFirst("x-nonce");
        String timestamp = exchange.getRequestHeaders().getFirst("x-timestamp");
        String signature = exchange.getRequestHeaders().getFirst("x-signature");
        if (method == null) {
            send(exchange, 404, "");
            return;
        }
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key")) || nonce == null || timestamp == null
                || signature == null
                || !MessageDigest.isEqual(hmac(method, path, timestamp, nonce, secret, body), Base64.getDecoder().decode(signature))) {
            send(exchange, 401, "");
            return;
        }
        String payload = new String(Base64.getDecoder().decode(body), StandardCharsets.UTF_8);
        String answer;
        if (method.equals("GET")) {
            answer = settings;
        } else {
            reports.add(payload);
            answer = "{\"accepted\":true}";
        }
        String encoded = Base64.getEncoder().encodeToString(answer.getBytes(StandardCharsets.UTF_8));
        try {
            JSONObject reply = new JSONObject()
                    .put("nonce", nonce)
                    .put("body", encoded)
                    .put("signature", Base64.getEncoder().encodeToString(hmac(nonce, encoded)));
            send(exchange, 200, reply.toString());
        } catch (org.json.JSONException e) {
            send(exchange, 500, "");
        }
    }

    private byte[] hmac(String... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(String.join("\n", parts).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
