/*
 * Runs a background job that first passes a chain of gate checks: probe permission, the Wi-Fi-only
 * preference, the background testing flag, the per-app disable list, minimum battery, and a
 * ten-minute throttle that a forced run skips. It then records the launch, enqueues a forced
 * one-time PassiveWorker and starts a probe on its own thread. doWork polls every five seconds for
 * up to five minutes, until the probe's exit listener sets isSuccess or an exception sets
 * hasError. The shared flags connect the entry method, the listener callback and
 * finishPassiveService. On exit or stop, finishPassiveService broadcasts a new living time to the
 * passive side, chosen by connection type and mobile data usage.
 */
package com.bradania.android.sdk.Workers;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.core.AppSettings;
import com.bradania.android.sdk.models.StoredLocation;
import com.bradania.android.sdk.models.config.ConfigProvider;
import com.bradania.android.sdk.job.ConfigJobHelper;
import com.bradania.android.sdk.job.CrashHandler;
import com.bradania.android.sdk.job.ProbeConfigFetcher;
import com.bradania.android.sdk.module.PMMode;
import com.bradania.android.sdk.module.PMModeHelper;
import com.bradania.android.sdk.network.ConfigLoader;
import com.bradania.android.sdk.network.ConfigManager;
import com.bradania.android.sdk.network.EventTracker;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.network.NotificationHelper;

public class ConfigWorker extends Worker
{
    /**
     * Set only when the main setup block throws; it ends the wait loop at once and makes doWork
     * return failure.
     */
    private boolean hasError = false;
    /**
     * Written only by the probe's exit listener, which runs on the probe thread; the wait loop
     * reads it, and doWork returns success only when it is true.
     */
    private boolean isSuccess = false;
    /**
     * Becomes true only after the one-time passive work is enqueued, so a run that never started
     * passive work sends no living-time broadcast from finishPassiveService.
     */
    private boolean passiveStarted = false;
    public static int workerVersion = 1;

    public ConfigWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
    {
        super(context, workerParams);
        EDebug.initWritableLogs(context);
    }


    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync()
    {
        // The future is completed synchronously inside getFuture, so the notification is ready as
        // soon as foreground info is requested; the returned string is only a label for the
        // future.
        return CallbackToFutureAdapter.getFuture(
                completer ->
                {
                    completer.set(new ForegroundInfo(101, NotificationHelper.buildSyncNotification(getApplicationContext())));
                    return "Completer";
                });
    }


    @NonNull
    @Override
    public Result doWork()
    {
        try
        {
            EDebug.l("ConfigWorker::Start()");
            // Replaces the process-wide default handler, so it also covers the probe thread
            // started later in runProbeJob.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));

            // Every gate returns success rather than failure, so a skipped run counts as done and
            // is not retried.
            if (!AppSettings.getInstance(getApplicationContext()).isProbeConfigAllowed())
            {
                EDebug.l("ConfigWorker::doWork():ProbeConfig - permission denied");
                Log.d("BRADANIA_SDK_LOG", "03 - permission denied!");
                return Result.success();
            }

            if (AppSettings.getInstance(getApplicationContext()).isTestsWithWifiConnectionOnly() && !NetworkUtils.isWifiConnected(getApplicationContext()))
            {
                EDebug.l("ConfigWorker::doWork():ProbeConfig - TestsWithWifiConnectionOnly");
                return Result.success();
            }

            if (!ConfigManager.getInstance(getApplicationContext()).isBackgroundNetworkTesting())
            {
                EDebug.l("ConfigWorker::doWork():BackgroundNetworkTesting:DISABLED");
                return Result.success();
            }

            // Config is loaded without a location; a null config skips both config-based checks.
            ConfigProvider configProvider = ConfigLoader.loadConfig(getApplicationContext(), null);
            if (configProvider != null && configProvider.getPassiveSettings() != null && configProvider.getPassiveSettings().getDisabledApps() != null && configProvider.getPassiveSettings().getDisabledApps().isConfigDisabled(getApplicationContext().getPackageName())) {
                EDebug.l("@ ConfigWorker::doWork() isConfigDisabled == TRUE");
                return Result.success();
            }
            // The null check guards the unboxing; for example minBatteryLevel 20 with battery 15
            // skips the run, while battery 20 does not.
            if (configProvider != null && configProvider.minBatteryLevel != null && configProvider.minBatteryLevel > NetworkUtils.getBatteryLevel(getApplicationContext()))
            {
                EDebug.l("ConfigWorker::doWork():ProbeConfig - Battery is below min level");
                return Result.success();
            }

            // A forced run bypasses the ten-minute throttle below.
            Boolean isForce = getInputData().getBoolean("IS_FORCE_KEY", false);


            // Check if latest launch has no more than 10 minutes
            long lastLaunch = ConfigManager.getInstance(getApplicationContext()).getLastConfigWorkerLaunch();

            if (isForce == null || !isForce)
            {
                // For example a last launch 7 minutes ago gives 420000 ms, which is under 600000,
                // so the run is skipped; at 11 minutes it proceeds.
                if (System.currentTimeMillis() - lastLaunch < 10*60*1000)
                {
                    EDebug.l("! ConfigWorker::doWork: ConfigWorker finished a few minutes ago. -> " + ((System.currentTimeMillis() - lastLaunch)/1000.0/60.0));
                    return Result.success();
                }
            }

            EventTracker.getInstance().track(getApplicationContext(), EventTracker.EventType.CONFIG_WORKER_START);

            // The launch time is stored before any work starts, so another run within ten minutes
            // is throttled even if this one later fails.
            ConfigManager.getInstance(getApplicationContext()).setLastConfigWorkerLaunch(System.currentTimeMillis());

            EDebug.l("***************************************");
            EDebug.l("ConfigWorker::onStartJob");

            int launchCount = ConfigManager.getInstance(getApplicationContext()).getConfigWorkerLaunchCount();
            launchCount++;
            ConfigManager.getInstance(getApplicationContext()).setConfigWorkerLaunchCount(launchCount);

            // Passive work is started before the probe, so passiveStarted is already settled when
            // finishPassiveService runs at the end.
            startPassiveWorker();

            // runProbeJob returns right after starting the probe thread; completion is reported
            // only through isSuccess.
            runProbeJob();
        }
        catch (Exception e)
        {
            hasError = true;
            EDebug.l("### ConfigWorker MAIN CRASH ### -> " + e.getMessage());
        }

        // The five-minute bound is counted from here, so time already spent in the setup block is
        // not included.
        long startTime = System.currentTimeMillis();

        try
        {
            // If a gate returned early, this loop is never reached; if the probe never calls its
            // listener, the loop runs the full 300000 ms and the result is failure.
            while (System.currentTimeMillis() - startTime < 5 * 60 * 1000 && !hasError && !isSuccess)
            {
                Thread.sleep(5000);
                EDebug.l("ConfigWorker: working... ");
            }
        }
        catch (Exception e)
        {
            EDebug.l(e);
        }

        // Reached on success, error and timeout alike.
        finishPassiveService();
        EDebug.l("ConfigWorker: FINISHED! isSuccess: " + isSuccess + " | isError: " + hasError + " | timeout: " + ((System.currentTimeMillis() - startTime) > 5 * 60 * 1000));
        return isSuccess ? Result.success() : Result.failure();
    }


    /**
     * Does nothing when either the periodic or the one-time passive work is running, which leaves
     * passiveStarted false.
     */
    private void startPassiveWorker()
    {
        EDebug.l("ConfigWorker::startPassiveWorker()");

         if (NetworkUtils.isWorkRunning(getApplicationContext(), "PASSIVE_WORKER") || NetworkUtils.isWorkRunning(getApplicationContext(), "PASSIVE_WORKER_ONE_TIME"))
         {
             return;
         }

         try
         {
             String locStr = getInputData().getString("LOCATION_KEY");
             EDebug.l("ConfigWorker::startPassiveWorker(): locationStr -> " + locStr);
             // The passive run is always forced, so PassiveWorker skips its own enough-data check;
             // the location string is forwarded as-is and may be null.
             Data data = new Data.Builder().putBoolean("IS_FORCE_KEY", true).putString("LOCATION_KEY", locStr).build();

             OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(PassiveWorker.class)
                     .addTag("PASSIVE_WORKER_ONE_TIME")
                     .setInputData(data)
                     .build();

             // Cancelling by tag and then enqueueing with REPLACE under the same unique name keeps
             // at most one one-time passive run pending.
             WorkManager.getInstance(getApplicationContext()).cancelAllWorkByTag("PASSIVE_WORKER_ONE_TIME");
             WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork( "PASSIVE_WORKER_ONE_TIME",
                     ExistingWorkPolicy.REPLACE,
                     worker);
             // Reached only if the enqueue did not throw.
             passiveStarted = true;
         }
         catch (Exception e)
         {
             EDebug.l(e);
         }
    }


    @Override
    public void onStopped()
    {
        super.onStopped();
        // finishPassiveService can run both here and again at the end of doWork, since doWork
        // keeps polling after a stop.
        finishPassiveService();
    }


    /**
     * Sends no broadcast if passive work was not started or if PM mode still requests aggressive
     * location. On Wi-Fi the living time is 2 minutes. On cellular it is 1 minute when mobile data
     * usage exceeds the config limit, and 2 minutes otherwise.
     */
    private void finishPassiveService()
    {
        EDebug.l("ConfigWorker::finishPassiveService()");
        try
        {
            if (!passiveStarted) return;

            PMMode pmModeHelper = PMModeHelper.getInstance().refresh(getApplicationContext());
            if (pmModeHelper.isAggressiveLocationRequest)
            {
                EDebug.l("! ConfigWorker::finishPassiveService(): isAggressiveLocationRequest == true. PM collect not enough data. No need switch it off");
                return;
            }

            if (!NetworkUtils.isWifiConnected(getApplicationContext()))
            {
                EDebug.l("ConfigWorker::finishPassiveService(): Cellular active connection");
                Location loc = null;
                try
                {
                    String locStr = getInputData().getString("LOCATION_KEY");
                    if (locStr != null && !locStr.isEmpty())
                    {
                        // The JSON is parsed as StoredLocation and converted; a parse failure
                        // leaves loc null and is only logged.
                        loc = (new Gson()).fromJson(locStr, StoredLocation.class).toLocation();
                    }
                }
                catch (Exception e)
                {
                    EDebug.l(e);
                }

                ConfigProvider config = ConfigLoader.loadConfig(getApplicationContext(), loc);
                // Strictly greater: usage 600 against limit 500 sends 60000 ms, while usage equal
                // to the limit sends 120000 ms.
                if (ConfigManager.getInstance(getApplicationContext()).getMobileDataUsage() > config.getMobileDataLimit())
                {
                    sendServiceLivingTime(1 * 60 * 1000);
                }
                else
                {
                    sendServiceLivingTime(2 * 60 * 1000);
                }
            }
            else
            {
                EDebug.l("ConfigWorker::finishPassiveService(): Wifi active connection");
                sendServiceLivingTime(2 * 60 * 1000);
            }
        }
        catch (Exception e)
        {
            EDebug.l(e);
        }
    }


    /**
     * Sends state PM_CLT with the duration in milliseconds under key lt; PassiveWorker's state
     * receiver reads these same keys and converts them to seconds.
     */
    private void sendServiceLivingTime(long duration)
    {
        EDebug.l("ConfigWorker::sendMsgChangeServiceLivingTimeMs() -> " + duration);

        Bundle bundle = new Bundle();
        bundle.putString("state", "PM_CLT");
        bundle.putLong("lt", duration);
        NetworkUtils.sendStateBroadcast(getApplicationContext(), bundle);
    }


    private void runProbeJob()
    {
        ConfigJobHelper probe = new ConfigJobHelper();
        // The listener runs on the probe thread and is the only place isSuccess becomes true.
        probe.setListener(new ConfigJobHelper.ExitListener()
        {
            @Override
            public void onExit()
            {
                EDebug.l("ConfigWorker::Job finished");
                EDebug.l("***************************************");
                isSuccess = true;
            }
        });

        Location loc = null;
        try
        {
            String locStr = getInputData().getString("LOCATION_KEY");
            if (locStr != null && !locStr.isEmpty())
            {
                // A failed parse leaves loc null, and both the fetcher and the probe then receive
                // null.
                loc = (new Gson()).fromJson(locStr, StoredLocation.class).toLocation();
            }
        }
        catch (Exception e)
        {
            EDebug.l(e);
        }

        ProbeConfigFetcher pc = new ProbeConfigFetcher(getApplicationContext());
        pc.fetch(loc);

        // Copied into an effectively final local so the anonymous Runnable can capture it.
        Location finalLoc = loc;
        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on its own thread so doWork can go on to its polling loop.
                probe.startProbe(getApplicationContext(), finalLoc);
            }
        })).start();
    }



}
