/*
 * Runs one latency stream on its own thread and handles its end. start picks a UdpThread or
 * TcpThread from the extras, and a shared completion callback turns the thread's TestParams into a
 * JSON log via toLog. It posts that log with sendBackupToLogA, falls back to a database row, and
 * then tells the optional listener whether anything failed.
 */
package com.bradania.android.sdk.probe;

import android.content.Context;
import android.os.Bundle;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.LogEntry;
import com.bradania.android.sdk.core.AppSettings;
import com.bradania.android.sdk.network.ConfigManager;
import com.bradania.android.sdk.probe.model.Sample;
import com.bradania.android.sdk.services.job.HttpClient;
import com.bradania.android.sdk.services.job.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.TreeMap;

/**
 * The latency stream test (TCP or UDP echo to a test server, with a gateway ping beside it); its
 * log goes to the server's /logA, or is stored as a "logA" row when it cannot be sent.
 */
public class AkamaiTest {

    public interface TestFinishedListener {
        void onFinished(boolean error);
    }

    /** What a finished stream thread reports. */
    public interface TestParams {
        String getProtocol();
        String getHost();
        long getStartTime();
        long getEndTime();
        Integer getCount();
        Integer getPacketSize();
        Integer getTtl();
        Integer getInterval();
        Integer getMaxLatency();
        Integer getTimeout();
        Integer getRetries();
        Integer getLimit();
        Sample[] getSamples();
        Integer getSize();
        TreeMap<Integer, String> getResponses();
        String getTestId();
    }

    /**
     * May be null; the completion callback checks it before calling.
     */
    private final TestFinishedListener listener;

    public AkamaiTest(TestFinishedListener listener) {
        this.listener = listener;
    }

    /** Starts the stream named by "protocol" ("udp", else TCP) with the extras. */
    public void start(final Context context, Bundle extras) {
        final Context appContext = context.getApplicationContext();
        // A one-element array lets the callback, which must exist before the thread is built, read
        // the thread assigned afterwards. The assignment happens before start(), so the running
        // thread sees it.
        final TestParams[] test = {null};
        TestFinishedListener onFinished = error -> {
            // Logging is attempted even when the stream reported an error, and a logging failure
            // also turns the reported result into an error.
            boolean failed = error;
            try {
                JSONObject log = toLog(appContext, test[0]);
                if (!sendBackupToLogA(appContext, log.toString())) {
                    LogEntry entry = new LogEntry();
                    entry.timestamp = System.currentTimeMillis();
                    entry.type = "logA";
                    entry.data = log.toString();
                    AppDatabase.getInstance(appContext).activeTimeDao().insert(entry);
                }
            } catch (Exception e) {
                EDebug.l(e);
                failed = true;
            }
            if (listener != null) {
                listener.onFinished(failed);
            }
        };
        Thread thread;
        // A missing or any other protocol value selects TCP.
        if ("udp".equalsIgnoreCase(extras.getString("protocol"))) {
            UdpThread udp = new UdpThread(this, appContext, extras, onFinished);
            test[0] = udp;
            thread = udp;
        } else {
            TcpThread tcp = new TcpThread(appContext, extras, onFinished);
            test[0] = tcp;
            thread = tcp;
        }
        thread.start();
    }

    private static JSONObject toLog(Context context, TestParams p) throws Exception {
        JSONObject log = new JSONObject();
        log.put("UniqueID", ConfigManager.getInstance(context).getUniqueId());
        log.put("PackageName", context.getPackageName());
        log.put("Protocol", p.getProtocol());
        log.put("Host", p.getHost());
        log.put("TestId", p.getTestId());
        log.put("StartTime", p.getStartTime());
        log.put("EndTime", p.getEndTime());
        log.put("Count", p.getCount());
        log.put("Size", p.getSize());
        JSONArray latencies = new JSONArray();
        Sample[] samples = p.getSamples();
        if (samples != null) {
            for (Sample s : samples) {
                // A receiveNanoTime of 0 means no answer, so only answered samples give a latency
                // in ms. A sample sent at 1,000,000 ns and received at 3,500,000 ns gives 2.5.
                if (s != null && s.receiveNanoTime > 0) {
                    latencies.put((s.receiveNanoTime - s.sendNanoTime) / 1_000_000.0);
                }
            }
        }
        log.put("Latencies", latencies);
        TreeMap<Integer, String> responses = p.getResponses();
        if (responses != null) {
            // The Integer keys become JSON string keys.
            log.put("PingResponses", new JSONObject(responses));
        }
        return log;
    }

    /** Posts a stream-test log to the server's /logA; true when it took it. */
    public boolean sendBackupToLogA(Context context, String data) {
        // Posts without a NetworkUtils.isNetworkAllowed check; a null response or any code but 200
        // counts as not taken.
        HttpResponse response = HttpClient.getInstance().post(AppSettings.getInstance(context).getServerUrl() + "/logA", data);
        return response != null && response.getCode() == 200;
    }
}
