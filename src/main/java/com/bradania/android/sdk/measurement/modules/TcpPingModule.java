/*
 * Measures TCP latency to a configured host on a background HandlerThread and reports the samples.
 * start() does nothing while a valid result is cached; otherwise it posts one
 * LatencyMeasurer.measure call whose result replaces lastResult. hasData accepts only a result
 * whose minimum lies strictly between 0 and 10000. reset() drops the result only once more than
 * validityMs has passed since startTime, so calls soon after a measurement keep it. getJsonResult
 * writes the samples straight into root, not under a per-subscription key.
 */
package com.bradania.android.sdk.measurement.modules;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.PingResult;
import com.bradania.android.sdk.cellinfo.PhoneState;
import com.bradania.android.sdk.module.MeasurementModule;
import com.bradania.android.sdk.network.LatencyMeasurer;
import com.bradania.android.sdk.network.LocationUtils;

import org.json.JSONObject;

public class TcpPingModule implements MeasurementModule {

    private Context context;
    private Location lastLocation = null;
    private volatile long startTime = -1;
    private volatile long finishTime = -1;
    private HandlerThread thread;

    private PingResult lastResult;

    private Integer sampleCount = 10;
    private Long validityMs = 100L;
    private String host;

    public TcpPingModule(Context applicationContext, Integer sampleCount, Long validityMs, String host) {
        this.context = applicationContext.getApplicationContext();
        this.sampleCount = sampleCount;
        this.validityMs = validityMs;
        this.host = host;
        // With startTime at -1, the elapsed time in reset() is the current time plus one, which
        // clears the result unless validityMs is larger.
        this.reset();
    }

    @Override
    public void getJsonResult(JSONObject root, boolean includeLocation, boolean includeTimestamp) {
        if (!this.hasData()) {
            EDebug.l("TCPPingModule::getJsonResult: INVALID result");
            return;
        }

        finishTime = System.currentTimeMillis();
        try {


            root.put("PingSamples", this.lastResult.array);

            if (includeTimestamp) {
                root.put("StartTimestamp", startTime);
                root.put("FinishTimestamp", finishTime);
            }
            if (includeLocation) {
                root.put("Location", LocationUtils.convertLocationToJson(lastLocation));
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        // startTime is left as it is, so the validity window checked by reset() still counts from
        // the original start.
        finishTime = -1;
    }

    @Override
    public boolean hasData() {
        PingResult result = this.lastResult;
        return result != null && result.min > 0 && result.min < 10000;
    }

    @Override
    public String getName() {
        return "TcpPingBlock";
    }

    @Override
    public void start(final Location location, final PhoneState... pState) {

        // The arguments are not used when a valid result is already cached, and the PhoneState
        // values are never used.
        if (this.hasData())
            return;

        if (this.thread == null || this.thread.getState() == Thread.State.TERMINATED) {
            this.thread = new HandlerThread("TcpPingBlock");
            this.thread.start();
        }

        if (location != null)
            this.lastLocation = new Location(location);

        (new Handler(this.thread.getLooper())).post(() -> {
            try {
                if (startTime == -1) {
                    startTime = System.currentTimeMillis();
                }

                // The whole result object is replaced; hasData reads it once into a local so both
                // checks see the same object.
                lastResult = LatencyMeasurer.measure(host, sampleCount);

            } catch (Exception e) {
                EDebug.l(e);
            }
        });
    }

    @Override
    public void stop() {
        if (this.thread != null) {
            this.thread.quit();
        }
    }

    // Drops the cached result once it is older than the validity period.
    @Override
    public void reset() {
        // Example: startTime 1000 and validityMs 100; reset at 1150 gives 150 > 100 and clears it,
        // while reset at 1050 keeps it.
        if (System.currentTimeMillis() - this.startTime > this.validityMs) {
            this.lastResult = null;

            this.startTime = finishTime = -1;
        }
    }

    @Override
    public Location getLocation() {
        return this.lastLocation;
    }

    @Override
    public Object getResult(int resulttype) {
        // Always null, whatever type is asked for.
        return null;
    }

}
