// Stand-in for the radio catalog backend and its now-playing metadata service, which can't be had:
// a small HTTP server on this machine answering the calls of com.garlano.mytuner.dataprovider.api.API
// and MetadataAPI from one data file (catalog.json: countries, regions, cities, genres, radios with
// streams, radio lists, podcasts with episodes). Answers are computed from that data: catalog updates
// hold the rows newer than the client's timestamp, search filters by every query word, home tabs and
// podcast tops follow the stored order. Uploads (devices, push tokens, statistics, search feedback)
// are kept in the public lists below. Metadata requests must carry the HMAC Authorization header
// signed with the secret given. Start it on a free port and point the app at it with the system
// properties "mytuner.api.url" = getUrl() and "mytuner.metadata.url" = getUrl() + "api/".
// Run alone: java server.catalog.CatalogServer [port] [catalog.json] [metadata secret]
package server.catalog;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CatalogServer {
    private static final String[] CATALOG_TABLES = {"countries", "states", "cities", "genres", "radios",
            "streams", "radios_cities", "radios_genres", "radio_lists", "radio_list_details"};

    private final JsonObject data;
    private final String metadataSecret;
    /** Bodies of the uploads received, as JSON objects. */
    public final List<JsonObject> devices = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> pushTokens = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> statistics = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> searchFeedback = Collections.synchronizedList(new ArrayList<>());
    /** Search ids handed out, so feedback for an unknown search is refused. */
    private final Map<String, String> searches = Collections.synchronizedMap(new HashMap<>());
    private HttpServer server;

    public CatalogServer(File catalogFile, String metadataSecret) throws IOException {
        this.data = JsonParser.parseString(new String(Files.readAllBytes(catalogFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        this.metadataSecret = metadataSecret;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, error(500, String.valueOf(e)));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        JsonObject body = "POST".equals(ex.getRequestMethod()) ? readBody(ex) : new JsonObject();

        if (path.equals("/v1/devices")) {
            for (String field : new String[]{"device_type", "os_version", "hardware_model", "app_codename", "app_version"}) {
                if (isBlank(body, field)) { send(ex, 400, error(400, "missing " + field)); return; }
            }
            devices.add(body);
            JsonObject answer = ok();
            answer.addProperty("device_token", UUID.randomUUID().toString());
            send(ex, 200, answer);
        } else if (path.equals("/v1/push-tokens")) {
            if (isBlank(body, "app_codename") || isBlank(body, "device_token")) { send(ex, 400, error(400, "missing device")); return; }
            pushTokens.add(body);
            send(ex, 200, ok());
        } else if (path.equals("/v1/geolocation")) {
            JsonObject answer = data.getAsJsonObject("geolocation").deepCopy();
            answer.addProperty("error_code", 0);
            send(ex, 200, answer);
        } else if (path.equals("/v1/radios")) {
            send(ex, 200, radiosSince(Long.parseLong(query.getOrDefault("timestamp", "0"))));
        } else if (path.equals("/v1/statistics")) {
            if (isBlank(body, "app_codename") || isBlank(body, "device_token")) { send(ex, 400, error(400, "missing device")); return; }
            statistics.add(body);
            send(ex, 200, ok());
        } else if (path.equals("/v1/home")) {
            send(ex, 200, home(str(body, "country_code")));
        } else if (path.equals("/v1/search")) {
            send(ex, 200, search(str(body, "search_terms"), str(body, "country_code")));
        } else if (path.equals("/v1/search/feedback")) {
            if (!searches.containsKey(str(body, "search_uuid"))) { send(ex, 404, error(404, "unknown search")); return; }
            searchFeedback.add(body);
            send(ex, 200, ok());
        } else if (path.equals("/v1/podcasts/tops")) {
            JsonArray tops = new JsonArray();
            for (JsonElement p : data.getAsJsonArray("podcasts")) {
                if (listedIn(p.getAsJsonObject(), query.getOrDefault("country_code", ""))) {
                    tops.add(podcastSummary(p.getAsJsonObject()));
                }
            }
            JsonObject answer = ok();
            answer.add("tops", tops);
            send(ex, 200, answer);
        } else if (path.startsWith("/v1/podcasts/")) {
            String[] parts = path.substring("/v1/podcasts/".length()).split("/");
            JsonObject podcast = findPodcast(Long.parseLong(parts[0]));
            if (podcast == null) { send(ex, 404, error(404, "unknown podcast")); return; }
            JsonObject answer = ok();
            if (parts.length > 1 && parts[1].equals("episodes")) {
                answer.add("episodes", podcast.getAsJsonArray("episodes"));
            } else {
                JsonObject info = podcastSummary(podcast);
                info.add("description", podcast.get("description"));
                answer.add("podcast", info);
            }
            send(ex, 200, answer);
        } else if (path.equals("/api/v1/metadata-api/apps/metadata")) {
            if (!signatureValid(ex, query.get("app_codename"))) { send(ex, 401, error(401, "bad signature")); return; }
            send(ex, 200, metadata(query.getOrDefault("radio_ids", "")));
        } else {
            send(ex, 404, error(404, "not found"));
        }
    }

    /** Catalog rows added after the timestamp, without the server-side fields. */
    private JsonObject radiosSince(long timestamp) {
        JsonObject answer = ok();
        answer.add("timestamp", data.get("timestamp"));
        for (String table : CATALOG_TABLES) {
            JsonArray rows = new JsonArray();
            for (JsonElement e : data.getAsJsonArray(table)) {
                JsonObject row = e.getAsJsonObject().deepCopy();
                if (row.get("since").getAsLong() <= timestamp) continue;
                row.remove("since");
                row.remove("now_playing");
                rows.add(row);
            }
            answer.add(table, rows);
        }
        return answer;
    }

    /** The data's home tabs: the country's visible radios in their order, the podcasts listed for the country, near me. */
    private JsonObject home(String countryCode) {
        long countryId = -1;
        for (JsonElement c : data.getAsJsonArray("countries")) {
            if (c.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(countryCode)) countryId = c.getAsJsonObject().get("id").getAsLong();
        }
        List<JsonObject> radios = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("radios")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("country").getAsLong() == countryId && !r.get("hidden").getAsBoolean()) radios.add(r);
        }
        radios.sort((a, b) -> Long.compare(a.get("ord").getAsLong(), b.get("ord").getAsLong()));
        JsonArray stations = new JsonArray();
        for (JsonObject r : radios) {
            JsonObject item = new JsonObject();
            item.add("radio", r.get("id"));
            stations.add(item);
        }
        JsonArray podcasts = new JsonArray();
        for (JsonElement p : data.getAsJsonArray("podcasts")) {
            if (listedIn(p.getAsJsonObject(), countryCode)) {
                JsonObject item = new JsonObject();
                item.add("podcast", podcastSummary(p.getAsJsonObject()));
                podcasts.add(item);
            }
        }
        // The tabs in the data's order; a tab whose list the app makes itself (NEAR_ME) comes empty.
        JsonArray tabs = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("home_tabs")) {
            String key = e.getAsJsonObject().get("key").getAsString();
            JsonArray list = key.equals("top_stations") ? stations : key.equals("top_podcasts") ? podcasts : new JsonArray();
            tabs.add(tab(key, e.getAsJsonObject().get("name").getAsString(), list));
        }
        JsonObject answer = ok();
        answer.add("tabs", tabs);
        return answer;
    }

    /** Radios of the country and podcasts whose name holds every word of the query. */
    private JsonObject search(String terms, String countryCode) {
        String[] words = terms.toLowerCase(Locale.ROOT).trim().split("\\s+");
        long countryId = -1;
        for (JsonElement c : data.getAsJsonArray("countries")) {
            if (c.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(countryCode)) countryId = c.getAsJsonObject().get("id").getAsLong();
        }
        JsonArray results = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("radios")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("hidden").getAsBoolean() || r.get("country").getAsLong() != countryId || !matches(r.get("name").getAsString(), words)) continue;
            results.add(result(r.get("id").getAsLong(), "radio", r.get("name").getAsString(), "", r.get("image_url").getAsString()));
        }
        for (JsonElement e : data.getAsJsonArray("podcasts")) {
            JsonObject p = e.getAsJsonObject();
            if (!matches(p.get("name").getAsString(), words)) continue;
            results.add(result(p.get("podcast_id").getAsLong(), "podcast", p.get("name").getAsString(), p.get("artist_name").getAsString(), p.get("artwork_url").getAsString()));
        }
        String uuid = UUID.randomUUID().toString();
        searches.put(uuid, terms);
        JsonObject answer = ok();
        answer.add("search_results", results);
        answer.addProperty("search_uuid", uuid);
        return answer;
    }

    /** What each requested radio plays now; radios without it say no metadata is available. */
    private JsonObject metadata(String radioIds) {
        JsonArray list = new JsonArray();
        for (String id : radioIds.split(",")) {
            for (JsonElement e : data.getAsJsonArray("radios")) {
                JsonObject r = e.getAsJsonObject();
                if (!r.get("id").getAsString().equals(id.trim())) continue;
                JsonObject m = new JsonObject();
                m.add("radio_id", r.get("id"));
                JsonObject now = r.getAsJsonObject("now_playing");
                m.addProperty("no_metadata_available", now == null);
                for (String f : new String[]{"artist_name", "track_name", "preview_url", "artwork_url_large"}) {
                    m.addProperty(f, now != null ? now.get(f).getAsString() : "");
                }
                m.addProperty("itunes_song_id", now != null ? now.get("itunes_song_id").getAsLong() : 0);
                m.addProperty("metadata", now != null ? now.get("artist_name").getAsString() + " - " + now.get("track_name").getAsString() : "");
                list.add(m);
            }
        }
        JsonObject answer = ok();
        answer.add("radios_metadata", list);
        return answer;
    }

    /** "HMAC codename:token:signature" over "codename:token:path?query" with the secret. */
    private boolean signatureValid(HttpExchange ex, String appCodename) throws Exception {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("HMAC ")) return false;
        String[] parts = header.substring(5).split(":", 3);
        if (parts.length != 3 || !parts[0].equals(String.valueOf(appCodename))) return false;
        String file = ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : "");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(metadataSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] sig = mac.doFinal((parts[0] + ":" + parts[1] + ":" + file).getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(sig).equals(parts[2]);
    }

    private JsonObject findPodcast(long id) {
        for (JsonElement p : data.getAsJsonArray("podcasts")) {
            if (p.getAsJsonObject().get("podcast_id").getAsLong() == id) return p.getAsJsonObject();
        }
        return null;
    }

    private static boolean listedIn(JsonObject podcast, String countryCode) {
        for (JsonElement code : podcast.getAsJsonArray("countries")) {
            if (code.getAsString().equalsIgnoreCase(countryCode)) return true;
        }
        return false;
    }

    private static JsonObject podcastSummary(JsonObject p) {
        JsonObject s = new JsonObject();
        for (String f : new String[]{"podcast_id", "position", "name", "artist_name", "artwork_url"}) s.add(f, p.get(f));
        return s;
    }

    private static JsonObject tab(String key, String name, JsonArray list) {
        JsonObject t = new JsonObject();
        t.addProperty("key", key);
        t.addProperty("name", name);
        t.add("list", list);
        return t;
    }

    private static JsonObject result(long id, String type, String name, String artist, String artwork) {
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        r.addProperty("type", type);
        r.addProperty("name", name);
        r.addProperty("artist_name", artist);
        r.addProperty("artwork_url", artwork);
        return r;
    }

    private static boolean matches(String name, String[] words) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String w : words) if (!w.isEmpty() && !lower.contains(w)) return false;
        return true;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("error_code", 0);
        o.addProperty("error_message", "");
        return o;
    }

    private static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error_code", code);
        o.addProperty("error_message", message);
        return o;
    }

    private static boolean isBlank(JsonObject o, String field) {
        return str(o, field).isEmpty();
    }

    private static String str(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        File file = new File(args.length > 1 ? args[1] : "stubs/server/catalog/catalog.json");
        CatalogServer server = new CatalogServer(file, args.length > 2 ? args[2] : "local");
        server.start(port);
        System.out.println("Catalog server at " + server.getUrl());
    }
}
