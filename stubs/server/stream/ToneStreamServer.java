// Stand-in for the radio stations' stream servers, which can't be had here: a small HTTP server on
// this machine that answers every stream URL with a sine tone it makes itself, written as a 16-bit
// mono PCM WAV file (which the player decodes without a platform codec); station streams
// (paths under /streams/) are live: the tone without end, sent in real time. A client that asks for
// "Icy-MetaData: 1" gets the ICY (SHOUTcast) interleaved now-playing title, set per path with
// setTitle. Paths added with fail() answer 404, so a stream fallback can be exercised; playlists
// (M3U/PLS) set with setPlaylist are served as text. Every requested path is recorded in order.
// Start it on a free port (new ToneStreamServer(0)) and use url(path) as the station's stream URL.
// Run alone: java server.stream.ToneStreamServer [port]
package server.stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ToneStreamServer implements AutoCloseable {

    public static final int SAMPLE_RATE = 8000;
    /** Audio bytes between two ICY metadata blocks. */
    public static final int ICY_METAINT = 4000;

    private final HttpServer server;
    private final Map<String, String> titles = new ConcurrentHashMap<>();
    private final Map<String, String> playlists = new ConcurrentHashMap<>();
    private final Set<String> failing = ConcurrentHashMap.newKeySet();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> icyRequests = new CopyOnWriteArrayList<>();
    private volatile int toneSeconds = 2;
    private volatile boolean running = true;

    public ToneStreamServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        // Live streams keep their connection: every request gets its own (daemon) thread.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "tone-stream");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void setTitle(String path, String streamTitle) {
        titles.put(path, streamTitle);
    }

    public void setPlaylist(String path, String body) {
        playlists.put(path, body);
    }

    public void fail(String path) {
        failing.add(path);
    }

    public void setToneSeconds(int seconds) {
        toneSeconds = seconds;
    }

    /** Paths in the order they were requested. */
    public List<String> requests() {
        return requests;
    }

    /** Paths whose request asked for ICY metadata. */
    public List<String> icyRequests() {
        return icyRequests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        try {
            if (failing.contains(path)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String playlist = playlists.get(path);
            if (playlist != null) {
                byte[] body = playlist.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".pls") ? "audio/x-scpls" : "audio/x-mpegurl");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                return;
            }
            boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", path);
            String title = titles.getOrDefault(path, "Tone Artist - Tone " + path);
            if (icy) {
                icyRequests.add(path);
                exchange.getResponseHeaders().set("icy-metaint", String.valueOf(ICY_METAINT));
            }
            if (path.startsWith("/streams/")) {
                streamLive(exchange, icy, title);
                return;
            }
            byte[] body = toneWav(toneSeconds);
            if (icy) {
                body = withIcyMetadata(body, title);
            }
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        } finally {
            exchange.close();
        }
    }

    /**
     * A station stream: the tone without end, sent in real time (a quarter second every quarter
     * second) until the player disconnects or the server stops.
     */
    private void streamLive(HttpExchange exchange, boolean icy, String title) throws IOException {
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        byte[] header = java.util.Arrays.copyOf(toneWav(0), 44);
        byte[] second = java.util.Arrays.copyOfRange(toneWav(1), 44, 44 + SAMPLE_RATE * 2);
        byte[] meta = icyBlock(title);
        int sinceMeta = 0;
        byte[] pending = header;
        try {
            while (running) {
                for (byte b : pending) {
                    out.write(b);
                    if (icy && ++sinceMeta == ICY_METAINT) {
                        out.write(meta);
                        sinceMeta = 0;
                    }
                }
                out.flush();
                pending = java.util.Arrays.copyOfRange(second, 0, SAMPLE_RATE / 2);
                second = rotate(second, SAMPLE_RATE / 2);
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the player went away
        }
    }

    private static byte[] rotate(byte[] b, int n) {
        byte[] r = new byte[b.length];
        System.arraycopy(b, n, r, 0, b.length - n);
        System.arraycopy(b, 0, r, b.length - n, n);
        return r;
    }

    private static byte[] icyBlock(String streamTitle) {
        byte[] text = ("StreamTitle='" + streamTitle + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] meta = new byte[1 + blocks * 16];
        meta[0] = (byte) blocks;
        System.arraycopy(text, 0, meta, 1, text.length);
        return meta;
    }

    /** A 440 Hz sine tone as a complete WAV file (seconds 0: header only, data size unknown). */
    public static byte[] toneWav(int seconds) {
        int samples = SAMPLE_RATE * seconds;
        int dataSize = seconds > 0 ? samples * 2 : 0x7fffffd0;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples * 2);
        writeAscii(out, "RIFF");
        writeIntLe(out, 36 + dataSize);
        writeAscii(out, "WAVE");
        writeAscii(out, "fmt ");
        writeIntLe(out, 16);
        writeShortLe(out, 1); // PCM
        writeShortLe(out, 1); // mono
        writeIntLe(out, SAMPLE_RATE);
        writeIntLe(out, SAMPLE_RATE * 2);
        writeShortLe(out, 2);
        writeShortLe(out, 16);
        writeAscii(out, "data");
        writeIntLe(out, dataSize);
        for (int i = 0; i < samples; i++) {
            writeShortLe(out, (int) (Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE) * 8000));
        }
        return out.toByteArray();
    }

    /** Inserts "StreamTitle='...';" after every ICY_METAINT audio bytes, as ICY servers do. */
    public static byte[] withIcyMetadata(byte[] audio, String streamTitle) {
        byte[] meta = icyBlock(streamTitle);
        ByteArrayOutputStream out = new ByteArrayOutputStream(audio.length + audio.length / ICY_METAINT * meta.length + meta.length);
        for (int offset = 0; offset < audio.length; offset += ICY_METAINT) {
            int length = Math.min(ICY_METAINT, audio.length - offset);
            out.write(audio, offset, length);
            if (length == ICY_METAINT) {
                out.write(meta, 0, meta.length);
            }
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
    }

    private static void writeIntLe(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
        out.write((v >> 16) & 0xff);
        out.write((v >> 24) & 0xff);
    }

    private static void writeShortLe(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    @Override
    public void close() {
        running = false;
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ToneStreamServer s = new ToneStreamServer(args.length > 0 ? Integer.parseInt(args[0]) : 18091);
        System.out.println("Tone stream server at " + s.url("/"));
    }
}
