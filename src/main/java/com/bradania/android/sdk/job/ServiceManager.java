/*
 * Runs one background loop that, every sleepInterval milliseconds, checks three worker families
 * and starts a one-off run of each family whose periodic and one-time names both report not
 * running. The class is a lazily created singleton. start interrupts any earlier loop before
 * launching a new thread. The interval is static, so a config value loaded at thread start, or a
 * setSleepInterval call, applies to the next sleep.
 */
package com.bradania.android.sdk.job;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.android.sdk.models.config.ConfigProvider;
import com.bradania.android.sdk.network.ConfigLoader;
import com.bradania.android.sdk.network.NetworkUtils;

public class ServiceManager {

    /**
     * Defaults to 2 minutes (120000 ms).
     */
    private static int sleepInterval = 1000 * 60 * 2;
    private static ServiceManager instance = null;

    /**
     * Returns its argument, with no range check. A negative value makes Thread.sleep throw, which
     * ends the loop through the catch.
     */
    public static int setSleepInterval(int interval) {
        sleepInterval = interval;
        return interval;
    }

    public static int getSleepInterval() {
        return sleepInterval;
    }

    private Thread thread = null;

    private ServiceManager() {
    }

    /**
     * Lazily creates the single instance, locking on the class only while it is still null.
     */
    public static ServiceManager getInstance() {
        if (instance == null) {
            synchronized (ServiceManager.class) {
                if (instance == null) {
                    instance = new ServiceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Calling stop first means the previous thread receives an interrupt and exits at its next
     * sleep. If the interrupt arrives during the checks, the flag stays set and that sleep throws
     * at once. The loop uses ctx for as long as it runs.
     */
    public void start(Context ctx) {
        EDebug.l("ForegroundModeHelper::start()");
        stop();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Loaded once per start. A missing config, settings or interval keeps the
                    // current value.
                    ConfigProvider configProvider = ConfigLoader.loadConfig(ctx, null);
                    if (configProvider != null && configProvider.getSettings() != null && configProvider.getSettings().getForegroundInterval() != null)
                        setSleepInterval(configProvider.getSettings().getForegroundInterval());
                    // Periodically starts every worker that is not scheduled, until interrupted
                    while (true) {
                        EDebug.l("ForegroundModeHelper::start():: in progress...");

                        // Each family is checked under its periodic name and its "_ONE_TIME" name.
                        // A one-off run starts only when neither is running, so an existing run is
                        // not duplicated.
                        if (!NetworkUtils.isWorkRunning(ctx, "PASSIVE_WORKER")
                                && !NetworkUtils.isWorkRunning(ctx, "PASSIVE_WORKER_ONE_TIME")) {
                            EDebug.l("ForegroundModeHelper::start():: start PM");
                            BradaniaSDK.Probe.startPassiveWorkerOnce(ctx);
                        }

                        if (!NetworkUtils.isWorkRunning(ctx, "CONFIG_COMMAND_WORKER")
                                && !NetworkUtils.isWorkRunning(ctx, "CONFIG_COMMAND_WORKER_ONE_TIME")) {
                            EDebug.l("ForegroundModeHelper::start():: start Config");
                            BradaniaSDK.Probe.startConfigWorkerOnce(ctx);
                        }

                        if (!NetworkUtils.isWorkRunning(ctx, "BackupWorker")
                                && !NetworkUtils.isWorkRunning(ctx, "BackupWorker_ONE_TIME")) {
                            EDebug.l("ForegroundModeHelper::start():: start Backup");
                            BradaniaSDK.Probe.startBackupWorkerOnce(ctx);
                        }
                        // An interrupt from stop surfaces here as InterruptedException, and the
                        // catch below then ends the thread.
                        Thread.sleep(getSleepInterval());
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                    EDebug.l("ForegroundModeHelper::start():: EXIT");
                }
            }
        });
        thread.start();
    }


    /**
     * Interrupts but neither joins the thread nor clears the field. With no thread started, it
     * only logs.
     */
    public void stop() {
        EDebug.l("ForegroundModeHelper::stop()");
        if (thread != null)
            thread.interrupt();
    }
}
