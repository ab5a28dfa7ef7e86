/*
 * A single background thread drives the passive modules. init builds the fixed module list once;
 * after the thread starts, onLooperPrepared makes the handler, and until then measure calls are
 * ignored. Each measure call posts one step to that handler, which passes fresh phone states and
 * the last set location to every module. The setters fill shared volatile fields that the steps
 * and saveData read. saveData runs on the caller's thread: it merges the modules' results into one
 * log, resets them, and sends or stores the log; quit stops the modules before ending the looper.
 */
package com.bradania.android.sdk.module;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.LogEntry;
import com.bradania.android.sdk.Workers.PassiveWorker;
import com.bradania.android.sdk.cellinfo.PhoneState;
import com.bradania.android.sdk.core.AppSettings;
import com.bradania.android.sdk.measurement.modules.CallBlockCollector;
import com.bradania.android.sdk.measurement.modules.CoverageModule;
import com.bradania.android.sdk.measurement.modules.DominatingNetworksModule;
import com.bradania.android.sdk.measurement.modules.NeighborVisibilityModule;
import com.bradania.android.sdk.measurement.modules.PacketTrafficAndQualityModule;
import com.bradania.android.sdk.measurement.modules.PhoneStateModule;
import com.bradania.android.sdk.measurement.modules.PoorDominanceModule;
import com.bradania.android.sdk.measurement.modules.SignalStrengthModule;
import com.bradania.android.sdk.measurement.modules.TcpPingModule;
import com.bradania.android.sdk.measurement.modules.ThroughputModule;
import com.bradania.android.sdk.measurement.modules.TimerModule;
import com.bradania.android.sdk.measurement.modules.VoiceTrafficAndQualityModule;
import com.bradania.android.sdk.probe2.ProbeCommandsManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The passive service's worker thread: at each location it refreshes the phone states and feeds
 * them to the measurement modules; saveData writes the modules' results as one PM log, sends it
 * to the server (/logPM) and keeps it as a "logPassive" row when that fails.
 */
public class MeasurementThread extends HandlerThread {
    private static MeasurementThread instance;

    private Context context;
    /**
     * Volatile because it is set on this thread in onLooperPrepared and read by callers on other
     * threads.
     */
    private volatile Handler handler;
    /**
     * Filled once by init and never changed afterwards, so its order is the order in which modules
     * run and write into the log.
     */
    private final List<MeasurementModule> modules = new ArrayList<>();
    private volatile Location location;
    private volatile int locationStatus;
    private volatile String uniqueId;
    private volatile String customerTag;
    private volatile String customerId;

    private MeasurementThread() {
        super("MeasurementThread");
    }

    /** The current thread; a new one once the last was quit. */
    public static synchronized MeasurementThread getInstance() {
        // A thread that was never started is in state NEW and is returned again. One that was quit
        // but has not yet ended is also returned. Only a TERMINATED thread is replaced.
        if (instance == null || instance.getState() == State.TERMINATED) {
            instance = new MeasurementThread();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        // A second call only updates the context; the modules built the first time keep the
        // context they were given.
        if (!modules.isEmpty()) {
            return;
        }
        modules.add(new TimerModule(this.context));
        modules.add(new CoverageModule(this.context));
        modules.add(new SignalStrengthModule(this.context));
        modules.add(new NeighborVisibilityModule(this.context));
        modules.add(new DominatingNetworksModule(this.context));
        modules.add(new PoorDominanceModule(this.context));
        modules.add(new PacketTrafficAndQualityModule(this.context));
        modules.add(new VoiceTrafficAndQualityModule(this.context));
        modules.add(new CallBlockCollector(this.context));
        modules.add(new ThroughputModule(this.context));
        modules.add(new PhoneStateModule(this.context));
        modules.add(new TcpPingModule(this.context, 5, 60_000L, serverHost()));
    }

    /** host:port of the SDK's server, the target of the TCP ping module. */
    private String serverHost() {
        try {
            URL url = new URL(AppSettings.getInstance(context).getServerUrl());
            // When the URL has no port, the scheme's default is used, so an https server URL
            // without a port gives host:443. A missing or unparsable URL gives the fixed local
            // fallback.
            return url.getHost() + ":" + (url.getPort() > 0 ? url.getPort() : url.getDefaultPort());
        } catch (Exception e) {
            return "127.0.0.1:80";
        }
    }

    @Override
    protected void onLooperPrepared() {
        // Runs on this thread once its looper exists, so the handler posts work to this thread.
        handler = new Handler(getLooper());
    }

    public boolean isReady() {
        return handler != null;
    }

    public void setLocation(Location location) { this.location = location; }
    /** 0 none, 1 no real location, 2 location given. */
    public void setLocationStatus(int status) { this.locationStatus = status; }
    public void setUniqueId(String uniqueId) { this.uniqueId = uniqueId; }
    public void setCustomerTag(String customerTag) { this.customerTag = customerTag; }
    public void setCustomerId(String customerId) { this.customerId = customerId; }

    /** One collection step of every module at the current location. */
    public void measure() {
        // Steps asked for before the looper is ready are dropped, not queued.
        if (handler == null) {
            return;
        }
        handler.post(() -> {
            try {
                // States are refreshed before any module runs, so every module in this step sees
                // the same fresh states.
                List<PhoneState> states = PhoneState.getAllPhoneStates(context);
                for (PhoneState state : states) {
                    state.refresh(context);
                }
                PhoneState[] array = states.toArray(new PhoneState[0]);
                for (MeasurementModule module : modules) {
                    try {
                        // The location is read when the step runs, not when it was posted, and it
                        // may be null. Each module is wrapped on its own, so one failing module
                        // does not stop the rest.
                        module.start(location, array);
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                }
            } catch (Exception e) {
                EDebug.l(e);
            }
        });
    }

    /** Writes, sends (or stores) the PM log of what the modules collected and resets them. */
    public synchronized void saveData() {
        try {
            JSONObject log = new JSONObject();
            log.put("Timestamp", System.currentTimeMillis());
            log.put("UniqueID", uniqueId);
            log.put("CustomerTag", customerTag);
            log.put("CustomerID", customerId);
            log.put("PackageName", context.getPackageName());
            log.put("Version", "4.2.226|" + ProbeCommandsManager.getAppVersionName(context));
            log.put("LocationStatus", locationStatus);
            boolean hasData = false;
            // Every module is reset whether or not it had data, so the next period starts empty; a
            // module with data writes its own part into the one log object.
            for (MeasurementModule module : modules) {
                if (module.hasData()) {
                    module.getJsonResult(log, true, true);
                    hasData = true;
                }
                module.reset();
            }
            // With no data, nothing is sent or stored, although the modules have already been
            // reset.
            if (!hasData) {
                EDebug.l("MeasurementThread::saveData(): nothing collected");
                return;
            }
            // The log is sent as a one-element JSON array; when the send reports failure, the log
            // is kept in the database as a row of type logPassive instead.
            if (!PassiveWorker.sendToLogPm(context, new JSONArray().put(log).toString())) {
                LogEntry entry = new LogEntry();
                entry.timestamp = System.currentTimeMillis();
                entry.type = "logPassive";
                entry.data = log.toString();
                AppDatabase.getInstance(context).activeTimeDao().insert(entry);
            }
        } catch (Exception e) {
            // Any failure while building, sending or storing is only logged; nothing is retried
            // here.
            EDebug.l(e);
        }
    }

    /** Stops the modules and the thread. */
    @Override
    public boolean quit() {
        // Each stop is caught on its own, so every module gets stopped before the looper quits.
        for (MeasurementModule module : modules) {
            try {
                module.stop();
            } catch (Exception e) {
                EDebug.l(e);
            }
        }
        return super.quit();
    }
}
