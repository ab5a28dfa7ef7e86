// Stand-in for the display.io ad server (it can't be had): a small HTTP server on this machine that
// answers the SDK's calls from the data it holds. POST /getPlacements {app} lists the app's
// placements; POST /getAds {app, placement} answers with the placement's creatives (see ad()): a
// VAST video banner, an HTML (MRAID) interstitial, or an empty list. GET /media/* serves the video
// file; GET /beacon/* (impression, click, tracking) and POST /logError are recorded in hits.
// Start it on a free port and point the SDK at it with the system property
// "io.display.sdk.server" = getUrl().
package server.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DioAdServer {
    public static final String APP_ID = "app-7201";
    public static final String BANNER_PLACEMENT = "6001";
    public static final String INTERSTITIAL_PLACEMENT = "6002";
    public static final String EMPTY_PLACEMENT = "6003";
    public static final String CLICK_URL = "https://advertiser.example/landing";

    /** Placement id to its type ("banner" or "interstitial"). */
    public final Map<String, String> placements = new LinkedHashMap<>();
    /** Placement id to the ids of the creatives it serves. */
    public final Map<String, List<String>> inventory = new LinkedHashMap<>();
    /** Paths (with query) of every beacon and error report received. */
    public final List<String> hits = new CopyOnWriteArrayList<>();
    public final byte[] video = new byte[4096];
    private HttpServer server;

    public DioAdServer() {
        placements.put(BANNER_PLACEMENT, "banner");
        placements.put(INTERSTITIAL_PLACEMENT, "interstitial");
        placements.put(EMPTY_PLACEMENT, "interstitial");
        inventory.put(BANNER_PLACEMENT, Collections.singletonList("vast-11"));
        inventory.put(INTERSTITIAL_PLACEMENT, Collections.singletonList("html-12"));
        inventory.put(EMPTY_PLACEMENT, Collections.<String>emptyList());
        byte[] head = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        System.arraycopy(head, 0, video, 0, head.length);
    }

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (JSONException e) {
                    send(exchange, 400, "{\"error\":\"bad request\"}".getBytes(StandardCharsets.UTF_8), "application/json");
                }
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void route(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/beacon/")) {
            hits.add(exchange.getRequestURI().toString());
            send(exchange, 200, new byte[0], "text/plain");
        } else if (path.startsWith("/media/")) {
            send(exchange, 200, video, "video/mp4");
        } else if (path.equals("/logError")) {
            hits.add(path + " " + readBody(exchange));
            sendJson(exchange, 200, new JSONObject());
        } else if (path.equals("/getPlacements")) {
            JSONObject body = new JSONObject(readBody(exchange));
            if (!APP_ID.equals(body.optString("app"))) {
                sendJson(exchange, 404, new JSONObject().put("error", "unknown app"));
                return;
            }
            JSONObject list = new JSONObject();
            for (Map.Entry<String, String> p : placements.entrySet()) {
                list.put(p.getKey(), new JSONObject().put("type", p.getValue()));
            }
            sendJson(exchange, 200, new JSONObject().put("placements", list));
        } else if (path.equals("/getAds")) {
            JSONObject body = new JSONObject(readBody(exchange));
            String placement = body.optString("placement");
            if (!APP_ID.equals(body.optString("app")) || !placements.containsKey(placement)) {
                sendJson(exchange, 404, new JSONObject().put("error", "unknown placement"));
                return;
            }
            JSONArray ads = new JSONArray();
            for (String creative : inventory.get(placement)) {
                ads.put(new JSONObject().put("ad", ad(creative))
                        .put("offering", new JSONObject().put("type", "web").put("id", creative)));
            }
            sendJson(exchange, 200, new JSONObject().put("ads", ads));
        } else {
            send(exchange, 404, new byte[0], "text/plain");
        }
    }

    /**
     * "vast-*" creatives are VAST video banners, "html-*" ones HTML interstitials; any other creative
     * is sent as a "native" ad, a type the SDK does not show.
     */
    private JSONObject ad(String creative) throws JSONException {
        String base = getUrl();
        if (!creative.startsWith("vast-") && !creative.startsWith("html-")) {
            return new JSONObject().put("type", "native").put("subtype", "card").put("data", new JSONObject());
        }
        if (creative.startsWith("vast-")) {
            String vast = "<VAST version=\"3.0\"><Ad id=\"" + creative + "\"><InLine><AdSystem>dio</AdSystem><AdTitle>" + creative + "</AdTitle>"
                    + "<Impression><![CDATA[" + base + "/beacon/impression?ad=" + creative + "]]></Impression><Creatives><Creative><Linear>"
                    + "<Duration>00:00:15</Duration><TrackingEvents>"
                    + "<Tracking event=\"start\"><![CDATA[" + base + "/beacon/start?ad=" + creative + "]]></Tracking>"
                    + "<Tracking event=\"complete\"><![CDATA[" + base + "/beacon/complete?ad=" + creative + "]]></Tracking></TrackingEvents>"
                    + "<VideoClicks><ClickThrough><![CDATA[" + CLICK_URL + "]]></ClickThrough>"
                    + "<ClickTracking><![CDATA[" + base + "/beacon/click?ad=" + creative + "]]></ClickTracking></VideoClicks>"
                    + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\"><![CDATA["
                    + base + "/media/" + creative + ".mp4]]></MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
            return new JSONObject().put("type", "banner").put("subtype", "videoVast")
                    .put("data", new JSONObject().put("markup", vast).put("w", 300).put("h", 250));
        }
        String html = "<html><body style=\"margin:0\"><a href=\"" + CLICK_URL + "\"><div id=\"creative\">" + creative + "</div></a>"
                + "<script>mraid.addEventListener('ready',function(){});</script></body></html>";
        return new JSONObject().put("type", "interstitial").put("subtype", "html")
                .put("data", new JSONObject().put("markup", html).put("w", 320).put("h", 480)
                        .put("imp", base + "/beacon/impression?ad=" + creative)
                        .put("clickTracking", base + "/beacon/click?ad=" + creative)
                        .put("xButtonCountdown", 1));
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject body) throws IOException {
        send(exchange, code, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
