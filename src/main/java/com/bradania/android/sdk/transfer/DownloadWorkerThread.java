/*
 * Downloads a URL over and over on its own thread. It counts the bytes it receives and records how
 * long the connection took to open, until its public completed flag is set or an exception
 * escapes. Each round opens a fresh GET with caching off, adds any CF-Cache-Status header to
 * ProbeCommands.lastResult, and reads the body in 4096-byte buffers. A round that ends without
 * completed gets a new retry parameter and repeats. finished turns true only after the loop exits.
 */
package com.bradania.android.sdk.transfer;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.probe2.ProbeCommands;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class DownloadWorkerThread extends Thread {

    private String url;
    private boolean finished = false;
    /**
     * Static, so every instance writes the same value and the most recent round to open its stream
     * wins; it stays 0 until one does.
     */
    private static Long lastLatency = 0L;
    /**
     * Never reset, so it totals bytes across all retry rounds of this thread.
     */
    private long bytesRead = 0;
    public String cacheStatus = "";
    private boolean checkThreshold = false;
    private int threadId;

    /**
     * Public so outside code can stop the download; once true, the read loop breaks after the
     * current buffer and the outer loop exits instead of retrying.
     */
    public Boolean completed = false;

    public DownloadWorkerThread(int id, String url){
        this.threadId = id;
        this.url = url;
    }

    public static Long getLastLatency() {
        return lastLatency;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public void run() {

        try {
          while (true) {

            EDebug.l("run:Start:%d:%s", threadId, url);

            URLConnection urlConnection = null;

            // Taken before the connection is opened, so lastLatency covers setup, request and the
            // wait for the response.
            long connTime = System.currentTimeMillis();

            long readTime = System.currentTimeMillis();
            urlConnection = new URL(url).openConnection();
            urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(urlConnection);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.setConnectTimeout(1000 * 60);
            urlConnection.setReadTimeout(1000 * 60);
            ((HttpURLConnection) urlConnection).setRequestMethod("GET");
            ((HttpURLConnection) urlConnection).setDefaultUseCaches(false);
            ((HttpURLConnection) urlConnection).setUseCaches(false);
            urlConnection.setRequestProperty("Connection", "close");

            configureSsl((HttpURLConnection) urlConnection);

            try {
                // Reading a header makes HttpURLConnection send the request and wait for the
                // response headers, so the exchange starts here rather than at getInputStream;
                // null means the header is absent.
                cacheStatus = urlConnection.getHeaderField("CF-Cache-Status");
                if(cacheStatus != null && !cacheStatus.isEmpty())
                    ProbeCommands.lastResult += cacheStatus + ";";
            } catch (Exception e){
                EDebug.l(e);
            }

            try {
                InputStream stream = urlConnection.getInputStream();

                lastLatency = System.currentTimeMillis() - connTime;

                EDebug.l("Connected:%d:%s", threadId, url);

                readTime = System.currentTimeMillis();

                byte[] buffer = new byte[4096];
                int len = 0;
                // read returns -1 at end of stream; each count it returns, possibly under 4096, is
                // added to bytesRead.
                while ((len = stream.read(buffer)) != -1) {
                    this.setBytesRead(this.getBytesRead() + len);

                    if(checkThreshold && bytesRead >= 4096){
                        completed = true;
                    }

                    if(completed) {
                        EDebug.l("run:Break:%d:%s|%d", threadId, url, (System.currentTimeMillis() - readTime));
                        break;
                    }
                }

                stream.close();

            } catch (Exception e) {
                EDebug.l(e,"run:%d",threadId);
            }finally {
                ((HttpURLConnection)urlConnection).disconnect();
            }

            // Any run that did not end via completed, including a normal end of stream or an
            // error, repeats with a new retry value; this loop continues until
            // completed is set or an exception escapes.
            if( ! completed){
                // A thread with id -1 gets one round only: this exception goes to the outer catch,
                // which ends the run.
                if(threadId == -1)
                    throw new Exception("RECURSIVE CALL FOR -1 THREAD");
                url = addRetryParam(url);
                EDebug.l("!!! run RECURSIVE CALL %d|%s", threadId, url);
                continue;
            }
            break;
          }

        }catch (Exception e){
            EDebug.l(e,"run:%d",threadId);
        }

        EDebug.l("run:Stop:%d:%s", threadId, url);
        EDebug.l("DownloadWorkerThread STOP -> " + Thread.currentThread().getName() + " " + android.os.Process.myTid());

        finished = true;
    }

    /**
     * Drops everything from the last '&retry=' onward and appends a random UUID, e.g.
     * '...?a=1&retry=X' becomes '...?a=1&retry=<new UUID>'; a URL without one just gets it
     * appended.
     */
    private static String addRetryParam(String url){
        if(url.contains("&retry=")){
            url = url.substring(0, url.lastIndexOf("&retry="));
        }
        return url + "&retry=" + UUID.randomUUID().toString();
    }

    /** Rejects the placeholder host, otherwise uses the platform's hostname verification
     * */
    private static void configureSsl(HttpURLConnection connection){
        try {

            if(! (connection instanceof HttpsURLConnection))
                return;

            HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
            final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            httpsConn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String host, SSLSession session) {
                    // Only this host, in any letter case, is refused; every other host goes to the
                    // default verifier captured when configureSsl ran.
                    if (host.equalsIgnoreCase("www.null.com")) {
                        return false;
                    }
                    return defaultVerifier.verify(host, session);
                }
            });

        }catch (Exception e){
            EDebug.l(e);
        }
    }

    public long getBytesRead() {
        return bytesRead;
    }

    private void setBytesRead(long bytesRead) {
        this.bytesRead = bytesRead;
    }
}
