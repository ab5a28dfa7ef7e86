/*
 * Runs one upload stream on its own thread and gets its progress from the server rather than
 * counting bytes locally. It opens a server-sent-events subscription keyed by a random client ID,
 * prepares a POST to the upload endpoint tagged with the same ID, then waits for a start signal
 * before writing random 4096-byte chunks until told to stop. Each SSE message carries the server's
 * running byte total, which is stored under the object lock and read back through
 * getUploadedBytes. A controller polls isReady, calls setUploading(true) to start and stopTransfer
 * to end, then polls isFinished to see that the thread has exited.
 */
package com.bradania.android.sdk.transfer;

import android.os.Process;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.here.oksse.OkSse;
import com.here.oksse.ServerSentEvent;
import com.bradania.android.sdk.Public.EDebug;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class SseUploadWorker extends Thread implements BaseTransferThread {

    /**
     * Length in bytes of every write; upload builds its chunk from the value this field holds when
     * the run starts.
     */
    public static int chunkSize = 4096;
    private static SecureRandom random = new SecureRandom();
    private static int maxBufferSize = 32768;
    /**
     * Static initializers run in textual order, so random and chunkSize are already set here and
     * this string is built once with 4096 characters.
     */
    public static String randomPayload = randomString(chunkSize);
    /**
     * Boxed Boolean set to false in the constructor; volatile so that a stopTransfer call from
     * another thread is seen by the waiting and writing loops.
     */
    private volatile Boolean finished;
    /**
     * Becomes true only as the last step of upload, after both normal and exceptional endings;
     * isFinished reports it.
     */
    private boolean stopped = false;
    private int threadId;
    private long totalBytesLoaded = 0;
    /**
     * Start gate that the wait loop in upload polls; setUploading writes it from the controller's
     * thread.
     */
    private volatile boolean commandReceived = false;
    private String host;
    private boolean uploading = false;
    private ServerSentEvent sseEvent;
    /**
     * One ID per worker links the SSE subscription (clientID query parameter) to the upload POST
     * (sc-client-id header), so the totals the server pushes refer to this stream.
     */
    private String clientId = UUID.randomUUID().toString();

    public SseUploadWorker(final int threadId, final String host) {
        this.threadId = threadId;
        this.host = host.replace("https://", "");
        finished = false;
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
     * Callbacks run on the SSE library's threads, not this worker's thread, which is why the total
     * is written through a synchronized setter.
     */
    private void connectSse() {

        String connectUrl = "https://" + host + "/server-http/connect?clientID=" + clientId;
        Request sseRequest = new Request.Builder().url(connectUrl).build();
        OkSse sse = new OkSse();
        sseEvent = sse.newServerSentEvent(sseRequest, new ServerSentEvent.Listener() {
            @Override public void onOpen(ServerSentEvent sse, Response response) {
                EDebug.l("SSE: onOpen(): " + response.toString());
            }

            @Override public void onMessage(ServerSentEvent sse, String id, String event, String message) {
                try {
                    // A message such as {"totalBytesLoaded": 8192} sets the total to 8192; any
                    // message without that integer field is only logged and the previous total
                    // stays.
                    int bytesLoaded = new JSONObject(message).getInt("totalBytesLoaded");
                    setTotalBytesLoaded(bytesLoaded);
                } catch (Exception e) {
                    EDebug.l("@ SSE: onMessage(): id -> " + id + " | event -> " + event + " | msg -> " + message);
                }
            }

            @Override public void onComment(ServerSentEvent sse, String comment) {
                EDebug.l("SSE: onComment(): comment -> " + comment);
            }

            @Override public boolean onRetryTime(ServerSentEvent sse, long milliseconds) {
                EDebug.l("SSE: onRetryTime(): milliseconds -> " + milliseconds);
                return false;
            }

            @Override public boolean onRetryError(ServerSentEvent sse, Throwable throwable, Response response) {
                EDebug.l("SSE: onRetryError(): response -> " + response);
                return false;
            }

            @Override public void onClosed(ServerSentEvent sse) {
                EDebug.l("SSE: onClosed(): " + sse);
            }

            @Override public Request onPreRetry(ServerSentEvent sse, Request originalRequest) {
                EDebug.l("SSE: onPreRetry(): " + sse);
                return null;
            }
        });
    }

    /**
     * Checks for null before closing the subscription, so this is harmless if no subscription was
     * created.
     */
    private void closeSse() {
        if (sseEvent != null) {
            sseEvent.close();
        }
    }

    private void upload() {
        try {
            connectSse();

            URL url;

            // The query parameter holds the current time in milliseconds, so each request URL
            // differs from the last.
            String lastUrl = "https://" + host + "/server-http/upload-sse?a=" + System.currentTimeMillis();

            EDebug.l("UploadWorkerThread::startTestUsingChunks() -> " + lastUrl + " | " + Thread.currentThread().getName() + " " + Process.myTid());

            url = new URL(lastUrl);

            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("POST");
            conn.setDefaultUseCaches(false);
            conn.setUseCaches(false);
            // Declares a body of 1000 * 1024 * 1024 = 1,048,576,000 bytes up front, so the
            // connection streams each write instead of buffering the whole body; at 4096 bytes per
            // chunk that is 256,000 chunks.
            conn.setFixedLengthStreamingMode(1000 * 1024 * 1024);
            conn.setRequestProperty("sc-client-id", clientId);

            disableSslVerification(conn);

            // Readiness is signalled before the wait, so a controller that sees isReady true can
            // then call setUploading.
            setReady(true);

            // Polls every 10 ms; stopTransfer also releases the wait, and in that case the
            // connection is still opened and one chunk written before the loop below sees the
            // flag.
            while (!commandReceived && !finished) {
                EDebug.l("#" + threadId + " Waiting for a command...");
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }

            // The connection is made here, after the start signal, so connection setup falls
            // outside the measured interval.
            OutputStream outputStream = conn.getOutputStream();

            EDebug.l("Connected:%d:%s", threadId, host);
            byte[] payload = randomString(chunkSize).getBytes();
            long bt = System.currentTimeMillis();
            // The flag is checked after each write, so at least one chunk always goes out; an I/O
            // error from write leaves the loop through the catch below.
            while (true) {
                outputStream.write(payload, 0, chunkSize);
                outputStream.flush();

                if (finished) {
                    // Milliseconds from the first write to the stop, used only for the log line.
                    long ttl = System.currentTimeMillis() - bt;
                    closeSse();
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
            }

        } catch (Exception e) {
            EDebug.l(e);
        }

        EDebug.l("run:Stop:%d:%s", threadId, host);
        EDebug.l("UploadWorkerThread STOP -> " + Thread.currentThread().getName() + " " + Process.myTid());

        // Set after the catch, so isFinished turns true whether the upload stopped on request or
        // on an exception.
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
