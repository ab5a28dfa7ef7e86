// Stand-in for the quabebex sensor-data collector, which can't be had: a small HTTP server on this
// machine. POST /ingest/v1/sdk/measurement with a JSON object is stored (with its Tg-Sdk-Head header)
// and answered {"stored":n}; a body that is not a JSON object is answered 400. Start it on a free port
// and point Utilities.postSensorData at it with the system property "quabebex.sensor.url" = getUrl().
package server.sensordata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorDataServer {
    public static final String PATH = "/ingest/v1/sdk/measurement";
    /** The JSON objects received. */
    public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** The Tg-Sdk-Head header of each request received. */
    public final List<String> requestIds = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code;
        String answer;
        if (!"POST".equals(exchange.getRequestMethod())) {
            code = 405;
            answer = "{\"error\":\"POST only\"}";
        } else {
            try {
                received.add(new JSONObject(body));
                requestIds.add(exchange.getRequestHeaders().getFirst("Tg-Sdk-Head"));
                code = 200;
                answer = "{\"stored\":" + received.size() + "}";
            } catch (JSONException e) {
                code = 400;
                answer = "{\"error\":\"not a JSON object\"}";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
