/*
 * Runs one upload stream on its own thread while a WebSocket channel reports the server's running
 * byte total for that stream. Each run draws a fresh client ID, clears the stored total, opens the
 * socket and registers the ID over it, waits one second, then prepares a POST tagged with the same
 * ID. After a controller signals the start, it writes random 4096-byte chunks until stopTransfer
 * is called, then reads the HTTP status. Totals arriving over the socket are stored under the
 * object lock and read through getUploadedBytes, and a controller polls isReady and isFinished
 * around the setUploading and stopTransfer calls.
 */
package com.bradania.android.sdk.transfer;

import android.os.Process;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.bradania.android.sdk.Public.EDebug;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

public class WebSocketUploadWorker extends Thread implements BaseTransferThread {

    public static int chunkSize = 4096;
    private static SecureRandom random = new SecureRandom();
    /**
     * Boxed Boolean set to false in the constructor; volatile so the waiting and writing loops see
     * a stopTransfer call made on another thread.
     */
    private volatile Boolean finished;
    /**
     * Becomes true only at the end of upload, after both normal and exceptional endings.
     */
    private boolean stopped = false;
    private int threadId;
    private long totalBytesLoaded = 0;
    /**
     * Start gate polled by the wait loop in upload and written by setUploading from the
     * controller's thread.
     */
    private volatile boolean commandReceived = false;
    private String host;
    private boolean uploading = false;
    private WebSocket webSocket;
    /**
     * Assigned at the start of each upload run; the socket registration and the sc-client-id
     * header both read it, which ties them together.
     */
    private String clientId;
    /**
     * Filled once in the constructor; the write loop in upload uses its own local array of the
     * same name.
     */
    private byte[] payload;

    public WebSocketUploadWorker(final int threadId, final String host) {
        this.threadId = threadId;
        // Stored without its scheme because the socket URL and the upload URL each add their own
        // scheme.
        this.host = host.replace("https://", "");
        finished = false;
        payload = randomString(chunkSize).getBytes();
    }

    @Override
    public void stopTransfer() {
        finished = true;
    }

    @Override
    public void setUploading(boolean received) {
        commandReceived = received;
    }

    @Override
    public boolean isReady() {
        return uploading;
    }

    public void setReady(boolean uploading) {
        this.uploading = uploading;
    }

    /**
     * Called at the start of each run so that a total reported for an earlier client ID does not
     * carry over into a new run.
     */
    public void resetTotalBytesLoaded() {
        this.totalBytesLoaded = 0;
    }

    @Override
    public boolean isFinished() {
        return stopped;
    }

    /**
     * Picks each of the i characters uniformly from 62 ASCII letters and digits, so getBytes
     * yields exactly i bytes under Android's default UTF-8 charset.
     */
    private static String randomString(int i) {
        StringBuilder sb = new StringBuilder(i);
        String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        for(int cnt = 0; cnt < i; ++cnt) {
            sb.append(AB.charAt(random.nextInt(AB.length())));
        }
        return sb.toString();
    }

    @Override
    public void run() {
        upload();
    }

    /**
     * Changes only HTTPS connections; if anything throws, the error is logged and the connection
     * keeps the verifier it had.
     */
    private static void disableSslVerification(final HttpURLConnection conn) {
        try {
            if (!(conn instanceof HttpsURLConnection)) return;

            HttpsURLConnection connection = (HttpsURLConnection) conn;

            // Rejects the placeholder host name and otherwise applies the default host name check
            HostnameVerifier allHostsValid = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession springSession) {
                    return !hostname.equalsIgnoreCase("www.null.com")
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, springSession);
                }
            };
            connection.setHostnameVerifier(allHostsValid);
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * Builds a new client and socket on every call and overwrites the webSocket field with the
     * newest one.
     */
    public void connectWebSocket() {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url("wss://" + host + "/server-ws/")
                .build();
        WebSocketListener wsListener = new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                EDebug.l("WS[" + threadId + "]::onOpen(): " + response);
                // The registration message carries clientId, which lets the server match this
                // socket with the POST sent under the same sc-client-id header.
                boolean isSent = WebSocketUploadWorker.this.webSocket.send("{    \"type\": \"connection\",    \"clientID\": \"" + clientId + "\"}");
                EDebug.l("WS[" + threadId + "] is sent: " + isSent);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                try {
                    // A text frame such as {"totalBytesLoaded": 8192} sets the total to 8192; any
                    // other text is only logged and the previous total stays.
                    int bytesLoaded = new JSONObject(text).getInt("totalBytesLoaded");
                    setTotalBytesLoaded(bytesLoaded);
                } catch (Exception e) {
                    EDebug.l("@ WS::onMessage(String): " + text);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
                EDebug.l("WS::onMessage(ByteString): " + bytes.toString());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                EDebug.l("WS::onClosing(): " + code + " | " + reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                EDebug.l("WS::onClosed(): " + code + " | " + reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                EDebug.l("WS::onFailure(): " + t.getMessage() + " | " + response);
            }
        };
        webSocket = client.newWebSocket(request, wsListener);
        // Shutting down the executor stops it accepting new tasks while tasks already running
        // continue.
        client.dispatcher().executorService().shutdown();
    }

    private void upload() {
        try {
            // A new ID for every run, so a repeated run registers as a different client.
            clientId = UUID.randomUUID().toString();
            resetTotalBytesLoaded();
            connectWebSocket();
            // Waits one second so the socket can open and send its registration before the POST is
            // prepared.
            Thread.sleep(1000);

            URL url;
            HttpURLConnection conn;

            String lastUrl = "https://" + host + "/server-http/upload-ws?a=" + System.currentTimeMillis();

            EDebug.l("UploadWorkerThread::startTest() -> " + lastUrl + " | " + Thread.currentThread().getName() + " " + Process.myTid());

            url = new URL(lastUrl);

            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("POST");
            conn.setDefaultUseCaches(false);
            conn.setUseCaches(false);
            // Declares a body of 1000 * 1024 * 1024 = 1,048,576,000 bytes, so writes stream out
            // directly instead of being buffered; at 4096 bytes per chunk that is 256,000 chunks.
            conn.setFixedLengthStreamingMode(1000 * 1024 * 1024);
            conn.setRequestProperty("sc-client-id", clientId);

            disableSslVerification(conn);

            // Readiness is signalled before the wait, so a controller that sees isReady true can
            // then call setUploading.
            setReady(true);

            // Polls every 10 ms; a stopTransfer call during the wait also ends it, and then one
            // chunk is still written before the write loop stops.
            while (!commandReceived && !finished) {
                EDebug.l("#" + threadId + " Waiting for a command...");
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }

            // The connection is made here, after the start signal, so setup time falls outside the
            // measured interval.
            OutputStream outputStream = conn.getOutputStream();

            EDebug.l("Connected:%d:%s", threadId, host);
            byte[] payload = randomString(chunkSize).getBytes();
            long bt = System.currentTimeMillis();
            // The flag is checked after each write, so at least one chunk is always sent; an I/O
            // error from write leaves through the catch below.
            while (true) {
                outputStream.write(payload, 0, chunkSize);
                outputStream.flush();

                if (finished) {
                    long ttl = System.currentTimeMillis() - bt;
                    EDebug.l("run:Break:%d:%s|%d", threadId, host, ttl);
                    break;
                }
            }

            if (!finished) {
                if (threadId == -1) {
                    throw new Exception("RECURSIVE CALL FOR -1 THREAD");
                } else {
                    host = appendRetryParam(host);
                    EDebug.l("!!! run RECURSIVE CALL %d|%s", threadId, host);
                    conn.disconnect();
                    upload();
                    return;
                }
            } else {
                // Reads the status once the stream has stopped; if this throws, the catch logs it
                // and stopped is still set.
                int response = conn.getResponseCode();
            }

        } catch (Exception e) {
            EDebug.l(e);
        }

        EDebug.l("run:Stop:%d:%s", threadId, host);
        EDebug.l("UploadWorkerThread STOP -> " + Thread.currentThread().getName() + " " + Process.myTid());

        // Set after the catch, so isFinished turns true on every exit path of upload.
        stopped = true;
    }

    /**
     * Cuts everything from the last "&retry=" and appends a fresh one, so repeated calls keep a
     * single retry parameter, e.g. "h&retry=a" becomes "h&retry=" plus a new UUID.
     */
    private static String appendRetryParam(String host) {
        int ind = host.indexOf("&retry=");
        if (ind != -1) {
            host = host.substring(0, host.lastIndexOf("&retry="));
        }
        return host + "&retry=" + UUID.randomUUID().toString();
    }

    @Override
    public synchronized long getUploadedBytes() {
        return totalBytesLoaded;
    }

    private synchronized void setTotalBytesLoaded(long totalBytesLoaded) {
        this.totalBytesLoaded = totalBytesLoaded;
    }
}
