/*
 * Measures upload throughput by POSTing blocks of a random 4096-character payload, either once for
 * sizing or repeatedly on worker threads. runPreTest doubles the request size from 32 KiB until
 * about 3 seconds have passed since t0, then stores the last size, rounded down to whole chunks,
 * in the static uploadSize. adjustUploadSize sets that size from a latency value instead. Each
 * worker prepares a connection and sets stopRequested so isReady reports true, then busy-waits for
 * setUploading(true) or stopTransfer. It then sends uploadSize bytes and adds the count the server
 * reports to bytesUploaded.
 */
package com.bradania.android.sdk.transfer;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.bradania.android.sdk.Public.EDebug;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class UploadWorkerThread extends Thread implements BaseTransferThread {

    /**
     * Declared before payload so it already exists when payload's static initializer calls
     * generatePayload.
     */
    private static SecureRandom random = new SecureRandom();

    private boolean finished = false;

    private String url;

    public static int CHUNK_SIZE = 1024 * 4;

    private long bytesUploaded = 0;

    private int threadId;

    /**
     * Set by stopTransfer or by a non-200 reply; volatile so the waiting loop sees a change made
     * from another thread.
     */
    private volatile Boolean failed;

    private boolean fixedLengthDisabled = false;

    /**
     * Shared by all workers and read once at the start of each round; it becomes 0 after a failed
     * pre-test, and then rounds send nothing.
     */
    private static int uploadSize = 1024 * 32;

    private volatile boolean started = false;
    /**
     * Becomes true once a worker has configured its connection and is about to wait for the start
     * signal; isReady returns it.
     */
    private boolean stopRequested = false;

    private static int preTestTimeLimit = 3 * 1000;

    /**
     * Built once when the class loads and reused for every write; all 62 symbols are ASCII, so in
     * UTF-8, Android's default charset, getBytes yields exactly CHUNK_SIZE bytes.
     */
    public static String payload = generatePayload(UploadWorkerThread.CHUNK_SIZE);

    public static synchronized int getUploadSize() {
        return uploadSize;
    }

    public static synchronized void setUploadSize(int uploadSize) {
        UploadWorkerThread.uploadSize = uploadSize;
    }

    public UploadWorkerThread(int id, String url){
        this.threadId = id;
        this.url = url;
        this.failed = false;
    }

    @Override
    public void stopTransfer(){
        // Also releases a worker still waiting for the start signal, and stops the loop after the
        // current round.
        failed = true;
    }

    @Override
    public void setUploading(boolean started){
        this.started = started;
    }

    @Override
    public boolean isReady() {
        return stopRequested;
    }

    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }

    public void setFixedLengthDisabled(boolean fixedLengthDisabled) {
        this.fixedLengthDisabled = fixedLengthDisabled;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    public static String generatePayload(int length) {
        StringBuilder sb = new StringBuilder(length);
        String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        for( int i = 0; i < length; i++ )
            sb.append(AB.charAt( random.nextInt(AB.length())));
        return sb.toString();
    }

    @Override
    public void run() {
        runUpload();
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

    public static int runPreTest(String upUrl, Integer contentLength, long t0) {

        // A null starting size means 32 KiB.
        if(contentLength == null) contentLength = 1024 * 32;

        try {
            EDebug.l("UploadWorkerThread::startPreTestUsingContentLength() -> " + upUrl + " | " + Thread.currentThread().getName() + " " + android.os.Process.myTid());

            // Every pass, including the recursive ones, replaces the retry parameter so each
            // request goes to a new URL.
            upUrl = addRetryParam(upUrl);
            URL url = new URL(upUrl);
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(1000 * 5);
            conn.setReadTimeout(1000 * 5);
            conn.setRequestMethod("POST");
            conn.setDefaultUseCaches(false);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "Keep-Alive");

            configureSsl(conn);

            OutputStream os = conn.getOutputStream();

            // The loop writes chunkCount + 1 payloads, e.g. 32768 gives 8 and sends 9 chunks,
            // 36864 bytes.
            int chunkCount = (contentLength) / UploadWorkerThread.CHUNK_SIZE;

            for (int i = 0; i <= chunkCount ; i++) {
                os.write(payload.getBytes());
            }

            os.flush();
            os.close();

            try {
                int responseCode = conn.getResponseCode();
                EDebug.l("UploadWorkerThread::startPreTestUsingContentLength(): getResponseCode -> " + responseCode);

                if (responseCode == HttpURLConnection.HTTP_OK) {
                } else {
                    // Any non-200 status ends the pre-test at once with uploadSize 0; the finally
                    // block still disconnects before the return.
                    setUploadSize(0);
                    return getUploadSize();
                }

            } catch (Exception e) {
                EDebug.l(e);
            }finally {
                conn.disconnect();
            }

        }catch (Exception e){
            // Exceptions here are only logged; control falls through to the time check, so a
            // failed pass still leads to a doubled retry.
            EDebug.l(e);
        }

        EDebug.l("UploadWorkerThread::startPreTestUsingContentLength(): STOP -> " + Thread.currentThread().getName() + " " + android.os.Process.myTid() + " | contentLength: " + contentLength);

        // Recursion goes on while under 3000 ms since t0; e.g. passes of 32768, 65536 and 131072
        // bytes, with the third ending after 3.2 s, leave 131072.
        if(System.currentTimeMillis() - t0 < UploadWorkerThread.preTestTimeLimit){
            return runPreTest(upUrl, contentLength * 2, t0);
        }

        // Integer division then multiplication rounds down to a multiple of 4096, e.g. 100000
        // becomes 98304.
        int finalContentLength = contentLength / UploadWorkerThread.CHUNK_SIZE * UploadWorkerThread.CHUNK_SIZE;
        UploadWorkerThread.setUploadSize(finalContentLength);

        EDebug.l("UploadWorkerThread::startPreTestUsingContentLength(): finalContentLength: " + getUploadSize());

        return getUploadSize();
    }

    private void runUpload() {

        try {
          while (true) {

            EDebug.l("UploadWorkerThread::startTestUsingContentLength() -> " + url + " | " + Thread.currentThread().getName() + " " + android.os.Process.myTid());

            // Snapshot for this round; a later setUploadSize affects only the next round.
            int uploadSize = getUploadSize();

            URL connUrl = new URL(url);

            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(connUrl.openConnection());
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(1000 * 5);
            conn.setReadTimeout(1000 * 5);
            conn.setRequestMethod("POST");
            conn.setDefaultUseCaches(false);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "Keep-Alive");

            if (!fixedLengthDisabled) {
                // With a fixed length the body is streamed under that declared Content-Length
                // instead of being buffered first to measure it.
                conn.setFixedLengthStreamingMode(uploadSize);
            }

            configureSsl(conn);

            setStopRequested(true);

            // Busy-waits in 10 ms steps so that all threads begin sending together once
            // setUploading(true) is called.
            while (!this.started && !failed) {
                EDebug.l("UploadWorkerThread:: #" + threadId + " Waiting for a command...");
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }

            // Connecting happens here, after the wait, not while the thread sits at the start
            // signal.
            OutputStream os = conn.getOutputStream();

            int bytesToSend = payload.getBytes().length;

            int i = 0;

            try {

                // Whole payloads are written until i reaches uploadSize, so i ends as the bytes
                // written; sizes from adjustUploadSize and runPreTest are chunk multiples, e.g.
                // 32768 takes 8 writes, and size 0 writes nothing.
                for (; i < uploadSize; i = i + bytesToSend) {
                    os.write(payload.getBytes());
                }

                os.flush();
                os.close();

            } catch (Exception ex) {
                EDebug.l(ex);
            }

            int responseCode = conn.getResponseCode();
            EDebug.l("UploadWorkerThread::startTestUsingContentLength(): getResponseCode -> " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String output;
                while ((output = reader.readLine()) != null) {
                    sb.append(output);
                }
                reader.close();

                // falls back to the number of bytes written when the reply can't be parsed
                int bytesCount = i;

                try {
                    String result = sb.toString();
                    // Takes the text after the first '=' as a decimal count, e.g. a body
                    // 'bytes=32768' gives 32768; no '=' or a non-number keeps i.
                    String bytesStr = result.split("=")[1];
                    bytesCount = Integer.parseInt(bytesStr);
                } catch (Exception e) {
                    EDebug.l("UploadWorkerThread: Unable to parse server result");
                }

                EDebug.l("UploadWorkerThread: Bytes uploaded -> " + bytesCount);

                // Totals across all rounds of this thread; never reset.
                this.setBytesUploaded(this.getUploadedBytes() + bytesCount);

            }

            // Up to 260 KiB (266240 bytes), or when fixed length is disabled, a non-200 reply
            // marks the thread failed; above that with fixed length, failed is not set here and
            // the round repeats.
            if(getUploadSize() <= 1024 * 260 || fixedLengthDisabled){
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    failed = true;
                }
                conn.disconnect();
            }

            // As in the download thread, each successful round repeats with a new retry
            // parameter, so the loop ends only on failure, markFailed, or an exception.
            if( ! failed){
                if(threadId == -1)
                    throw new Exception("RECURSIVE CALL FOR -1 THREAD");
                url = addRetryParam(url);
                EDebug.l("UploadWorkerThread:: !!! run RECURSIVE CALL %d|%s", threadId, url);
                conn.disconnect();
                continue;
            }
            break;
          }

        }catch (Exception e){
            EDebug.l(e);
        }

        EDebug.l("UploadWorkerThread::Stop:%d:%s", threadId, url);

        finished = true;
    }

    /**
     * Maps latency to a size that doubles band by band: below 1000 gives 8 KiB, below 4000 16 KiB,
     * and so on up to 512 KiB below 250000; anything larger gives 2 MiB. E.g. 2500 gives 16 KiB.
     */
    public static void adjustUploadSize(Integer latency){

        Integer uploadSize = 1024 * 8;

        if(latency < 1000){
            uploadSize = 1024 * 8;
        } else if(latency < 4000){
            uploadSize = 1024 * 16;
        } else if(latency < 16000){
            uploadSize = 1024 * 32;
        } else if(latency < 32000){
            uploadSize = 1024 * 64;
        } else if(latency < 50000){
            uploadSize = 1024 * 128;
        } else if(latency < 100000){
            uploadSize = 1024 * 256;
        } else if(latency < 250000){
            uploadSize = 1024 * 512;
        } else {
            uploadSize = 1024 * 1024 * 2;
        }

        setUploadSize(uploadSize);

    }

    /**
     * Same rewrite as in the download thread: strips from the last '&retry=' onward and appends a
     * new random UUID.
     */
    private static String addRetryParam(String url){
        if(url.contains("&retry=")){
            url = url.substring(0, url.lastIndexOf("&retry="));
        }
        return url + "&retry=" + UUID.randomUUID().toString();
    }

    @Override
    public long getUploadedBytes() {
        return bytesUploaded;
    }

    private void setBytesUploaded(long bytesUploaded) {
        this.bytesUploaded = bytesUploaded;
    }
}
