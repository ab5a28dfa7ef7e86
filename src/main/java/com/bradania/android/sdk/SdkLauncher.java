/*
 * Starts and controls the SDK's background work: it schedules periodic and one-off WorkManager
 * jobs, starts a UPnP traffic poller, and runs VoIP, YouTube and network-type checks on their own
 * threads. initSdk is the entry point and calls the config, passive and backup schedulers, then
 * UPnP, the alarm and an init event, in that order. Shared static state is the running VoIP and
 * YouTube threads, the poller held in ProbeHolder.upnpClient, and the connectivity receiver that
 * restarts UPnP on Wi-Fi. Each path logs its own exceptions instead of throwing them, so one
 * failing step does not stop later steps.
 */
package com.bradania.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.INetworkTypeCallback;
import com.bradania.android.sdk.Public.IReportConnectionIssue;
import com.bradania.android.sdk.Public.IVoIPTestListener;
import com.bradania.android.sdk.Public.Model.SCellInfo;
import com.bradania.android.sdk.Public.Model.SDKState;
import com.bradania.android.sdk.Public.Model.YouTubeTestResult;
import com.bradania.android.sdk.Public.PayloadType;
import com.bradania.android.sdk.Public.VoIPCallTaskResult;
import com.bradania.android.sdk.Public.YouTubeTestListener;
import com.bradania.android.sdk.VoIP.VoIPCallTask;
import com.bradania.android.sdk.Workers.AlarmReceiver;
import com.bradania.android.sdk.Workers.BackupWorker;
import com.bradania.android.sdk.Workers.ConfigWorker;
import com.bradania.android.sdk.Workers.PassiveWorker;
import com.bradania.android.sdk.cellinfo.PhoneState;
import com.bradania.android.sdk.core.AppSettings;
import com.bradania.android.sdk.transfer.ProbeHolder;
import com.bradania.android.sdk.job.GeofenceHelper;
import com.bradania.android.sdk.job.ReportIssueHelper;
import com.bradania.android.sdk.job.ServiceManager;
import com.bradania.android.sdk.job.UpnpTrafficPoller;
import com.bradania.android.sdk.job.UpnpTrafficPoller.UpnpResultListener;
import com.bradania.android.sdk.module.SubscriptionHelper;
import com.bradania.android.sdk.network.ConfigManager;
import com.bradania.android.sdk.network.EventTracker;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.probe2.ProbeCommands;
import com.bradania.android.sdk.probe2.ProbeCommandsManager;
import com.bradania.android.sdk.probe2.ProbeRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * All members are static, so one process has one set of test threads and one poller, whichever
 * caller starts them.
 */
public final class SdkLauncher {
    /**
     * Holds the last VoIP test thread; a new test may start only when this is null or TERMINATED.
     */
    static Thread voipThread = null;
    /**
     * Holds the last YouTube test thread, checked the same way as voipThread.
     */
    private static Thread youtubeThread;

    // Re-initialises UPnP whenever a Wi-Fi connection becomes available
    private static BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast without Wi-Fi is only logged; the poller is not stopped or cleared
            // here.
            if (NetworkUtils.isWifiConnected(context)) {
                EDebug.l("!!! connectivityBroadcastReceiver::onReceive: Wifi connected");
                initUPnP(context);
            } else {
                EDebug.l("!!! connectivityBroadcastReceiver::onReceive: No Wifi connection");
            }
        }
    };

    /**
     * Public wrappers such as this one delegate to private start methods, which hold the
     * permission checks and error handling.
     */
    public static void initUPnP(Context context) {
        startUPnPInit(context);
    }

    public static void initConfigWorker(Context context) {
        startConfigWorker(context);
    }

    public static void initPassiveWorker(Context context) {
        startPassiveWorker(context);
    }

    public static void initBackupWorker(Context context) {
        startBackupWorker(context);
    }

    public static final void initSdk(final Context context) {
        // Runs on a fresh thread so the caller returns at once; none of the steps run on the
        // caller's thread.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Failures while setting up logs or reading the user id are swallowed so that
                    // worker scheduling below still happens.
                    EDebug.initWritableLogs(context);
                    EDebug.setSDKUserID(ConfigManager.getInstance(context).getUserId());
                } catch (Exception e) {
                    // skip
                }
                initConfigWorker(context);
                initPassiveWorker(context);
                initBackupWorker(context);
                initUPnP(context);
                AlarmReceiver.setAlarm(context);
                EventTracker.getInstance().track(context, EventTracker.EventType.INIT_SDK);
            }
        });
        thread.start();
    }

    /**
     * Builds a poller only when none exists, or when the old one has finished and its gateway is
     * not ready. Example: a poller that is finished with a ready gateway falls through both
     * branches and is kept.
     */
    private static void startUPnPInit(Context context) {
        EDebug.l("BaseProbe::initUPnP");
        try {
            // A poller that is still running is left alone, which stops repeated connectivity
            // broadcasts from starting a second one.
            if (ProbeHolder.upnpClient != null && !ProbeHolder.upnpClient.isFinished()) {
                EDebug.l("BaseProbe::initUPnP: !isInitFinished()");
            } else if (ProbeHolder.upnpClient == null || !ProbeHolder.upnpClient.isGatewayReady()) {
                // The new poller replaces the shared reference in ProbeHolder, so other code sees
                // it at once.
                ProbeHolder.upnpClient = new UpnpTrafficPoller(context, new UpnpResultListener() {

                    @Override
                    public void onResult(int resultCode, Object data) {
                        // Only result code 300 is logged as an error; every other code is ignored
                        // here.
                        if (resultCode == 300) {
                            EDebug.l("BaseProbe::initUPnP:Error: " + data);
                        }
                    }
                });
                ProbeHolder.upnpClient.start();
                // Registers the receiver each time a poller is created; an
                // IllegalArgumentException is logged and the started poller keeps running.
                try {
                    context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                } catch (IllegalArgumentException e) {
                    EDebug.l(e);
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    private static void startConfigWorker(Context context) {
        try {
            // When background jobs are not allowed, neither geofence tracking nor the periodic
            // config job is set up.
            if (!AppSettings.getInstance(context).isBackgroundJobAllowed()) {
                EDebug.l("BaseProbe::initConfigWorker: BackgroundJob - permission denied");
                Log.d("NETPROBE_SDK_LOG", "03 - permission denied!");
                return;
            }

            // Geofence failure is caught on its own so that the config job is still scheduled.
            try {
                GeofenceHelper geofenceHelper = new GeofenceHelper(context);
                geofenceHelper.startTracking();
            } catch (Exception e) {
                EDebug.l(e);
            }

            // The config job only runs while some network is connected.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            // Runs every 15 minutes, the smallest interval WorkManager accepts for periodic work;
            // failed runs back off exponentially, starting at the library minimum.
            PeriodicWorkRequest periodicWork = new PeriodicWorkRequest.Builder(ConfigWorker.class, 15, TimeUnit.MINUTES)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, PeriodicWorkRequest.MIN_BACKOFF_MILLIS, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .addTag("CONFIG_COMMAND_WORKER")
                    .build();
            // KEEP leaves an already scheduled job with this unique name untouched, so calling
            // initSdk again does not reset its timing or backoff.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("CONFIG_COMMAND_WORKER", ExistingPeriodicWorkPolicy.KEEP, periodicWork);
            EDebug.l("BaseProbe::initConfigWorker() - job initialized");
            Log.d("NETPROBE_SDK_LOG", "NetProbeSDK - 03 successfully initialized");
        } catch (Exception e) {
            EDebug.l("### BASE:initConfigWorker() MAIN CRASH ### -> " + e.getMessage());
        }
    }

    private static void startBackupWorker(Context context) {
        try {
            // The backup job waits for an unmetered network, such as Wi-Fi, and is not gated by
            // any AppSettings flag.
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build();
            PeriodicWorkRequest periodicWork = new PeriodicWorkRequest.Builder(BackupWorker.class, 30, TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .addTag("BackupWorker")
                    .build();
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("BackupWorker", ExistingPeriodicWorkPolicy.KEEP, periodicWork);
            EDebug.l("BaseProbe::initBackupWorker() - job initialized");
        } catch (Exception e) {
            EDebug.l("### BASE:initBackupWorker() MAIN CRASH ### -> " + e.getMessage());
        }
    }

    /**
     * Queues one immediate run of the passive worker, subject to the same permission flag as the
     * periodic one.
     */
    public static void runPassiveWorkerOnce(Context context) {
        try {
            if (!AppSettings.getInstance(context).isPassiveWorkerAllowed()) {
                EDebug.l("BaseProbe::initPassiveWorker: PassiveWorker - permission denied");
                Log.d("NETPROBE_SDK_LOG", "06 - permission denied!");
                return;
            }

            // IS_FORCE_KEY is set to true only on these one-off requests; the periodic requests
            // carry no input data.
            Data data = new Data.Builder().putBoolean("IS_FORCE_KEY", true).build();

            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PassiveWorker.class)
                    .addTag("PASSIVE_WORKER_ONE_TIME")
                    .setInputData(data)
                    .build();
            // Cancelling by tag and then enqueuing with REPLACE leaves at most one pending one-off
            // passive run; a second call drops the first if it has not finished.
            WorkManager.getInstance(context).cancelAllWorkByTag("PASSIVE_WORKER_ONE_TIME");
            WorkManager.getInstance(context).enqueueUniqueWork("PASSIVE_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, request);
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * Queues one immediate backup run with no permission check and no network constraint, unlike
     * the periodic backup job.
     */
    public static void runBackupWorkerOnce(Context context) {
        try {
            Data data = new Data.Builder().putBoolean("IS_FORCE_KEY", true).build();

            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BackupWorker.class)
                    .addTag("BackupWorker_ONE_TIME")
                    .setInputData(data)
                    .build();
            WorkManager.getInstance(context).cancelAllWorkByTag("BackupWorker_ONE_TIME");
            WorkManager.getInstance(context).enqueueUniqueWork("BackupWorker_ONE_TIME", ExistingWorkPolicy.REPLACE, request);

            Log.d("NETPROBE_SDK_LOG", "NetProbeSDK - 07 successfully initialized");
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * The periodic passive worker has no network constraint and is keyed by PASSIVE_WORKER,
     * separate from the one-off tag.
     */
    private static void startPassiveWorker(Context context) {
        try {
            if (!AppSettings.getInstance(context).isPassiveWorkerAllowed()) {
                EDebug.l("BaseProbe::initPassiveWorker: PassiveWorker - permission denied");
                Log.d("NETPROBE_SDK_LOG", "02 - permission denied!");
                return;
            }
            // Repeats every 15 minutes; the KEEP policy below keeps an existing schedule
            // unchanged.
            PeriodicWorkRequest periodicWork = new PeriodicWorkRequest.Builder(PassiveWorker.class, 15, TimeUnit.MINUTES)
                    .addTag("PASSIVE_WORKER")
                    .build();
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("PASSIVE_WORKER", ExistingPeriodicWorkPolicy.KEEP, periodicWork);
            EDebug.l("BaseProbe::initPassiveWorker() - worker initialized");
            Log.d("NETPROBE_SDK_LOG", "NetProbeSDK - 02 successfully initialized");
        } catch (Exception e) {
            EDebug.l("### BASE:initPassiveWorker() MAIN CRASH ### -> " + e.getMessage());
        }
    }

    /**
     * Same cancel-then-replace pattern as the other one-off runs, but without the background-job
     * permission check or network constraint of the periodic config job.
     */
    public static void runConfigWorkerOnce(Context context) {
        try {
            Data data = new Data.Builder().putBoolean("IS_FORCE_KEY", true).build();

            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ConfigWorker.class)
                    .setInputData(data)
                    .addTag("CONFIG_COMMAND_WORKER_ONE_TIME")
                    .build();
            WorkManager.getInstance(context).cancelAllWorkByTag("CONFIG_COMMAND_WORKER_ONE_TIME");
            WorkManager.getInstance(context).enqueueUniqueWork("CONFIG_COMMAND_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, request);
        } catch (Exception e) {
            EDebug.l("### BASE:startJobManually() MAIN CRASH ### -> " + e.getMessage());
        }
    }

    /**
     * Monitoring start and stop are handed to the shared ServiceManager instance.
     */
    public static void startMonitoring(Context context) {
        ServiceManager.getInstance().start(context);
    }

    public static void stopMonitoring() {
        ServiceManager.getInstance().stop();
    }

    /**
     * Records a start event before the report is collected; the helper then talks to the listener.
     */
    public static void reportConnectionIssue(Context context, int issueType, String description, String uuid, HashMap<String, Object> keepData, IReportConnectionIssue listener) {
        EventTracker.getInstance().track(context, EventTracker.EventType.REPORT_CONN_ISSUE_START);
        new ReportIssueHelper(context).collectAndSendReport(issueType, description, uuid, keepData, listener);
    }

    /**
     * Runs one VoIP test at a time on a background thread and reports to the listener from that
     * thread.
     */
    public static void startVoIPTest(
            Context context, String serverAddress, long callDuration, int callAttemptCount, long sipTimeout, PayloadType payloadType, IVoIPTestListener listener) {
        if (context == null) {
            return;
        }
        // Only the application context is kept by the thread, so an Activity passed in is not held
        // for the length of the call.
        final Context appContext = context.getApplicationContext();

        if (!AppSettings.getInstance(appContext).isVoipAllowed()) {
            EDebug.l("BaseProbe::startVoIPTest: VoIPTest - permission denied");
            Log.d("NETPROBE_SDK_LOG", "08 - permission denied!");
            return;
        }

        // A live previous thread sends the caller to the already-launched error below instead of
        // starting a second test.
        if (voipThread == null || voipThread.getState() == Thread.State.TERMINATED) {
            voipThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Filled in by the probe callback while the command runs
                    VoIPCallTaskResult[] callResult = {null};

                    try {
                        // Builds a pipe-separated key=value command, for example
                        // VOIP|serverIP=host|callAttemptCount=3|..., which is wrapped below behind
                        // a PROBE id and the <CMD> marker.
                        String cmd = "VOIP|" +
                                "serverIP" + "=" + serverAddress + "|" +
                                "callAttemptCount" + "=" + callAttemptCount + "|" +
                                "callDuration" + "=" + callDuration + "|" +
                                "payloadTypeValue" + "=" + payloadType.getValue() + "|" +
                                "sipTimeout" + "=" + sipTimeout + "|" +
                                "rtpTimeout" + "=" + sipTimeout;

                        // A request with retryCount 0 and a 60 second timeout; the timestamp is
                        // the current time in milliseconds, as text.
                        ProbeRequest request = new ProbeRequest();
                        request.sdkVersion = "SProbeSDK-4.2.226";
                        request.timestamp = "" + System.currentTimeMillis();
                        request.command = "PROBE|id=" + "VOIP-UI-TEST" + "<CMD>" + cmd;
                        request.logType = "logc";
                        request.retryCount = 0;
                        request.timeoutSeconds = 60;

                        // Progress is forwarded to the listener as it comes in; the final result
                        // is only stored in callResult.
                        ProbeCommandsManager.runCommand(appContext, request, new VoIPCallTask.CallTaskCallback() {
                            @Override
                            public void onProgress(int progress) {
                                EDebug.l("VoIPActivity::startVoIPTest(): progress: " + progress);
                                if (listener != null) {
                                    listener.onProgress(progress);
                                }
                            }

                            @Override
                            public void onComplete(VoIPCallTaskResult result) {
                                callResult[0] = result;
                            }
                        });
                    } catch (Exception e) {
                        EDebug.l(e);
                    }

                    // Only a result stored before runCommand returned is reported; a missing
                    // result or a thrown exception both end in onFatalError.
                    if (callResult[0] != null && listener != null) {
                        listener.onResult(callResult[0]);
                    } else if (callResult[0] == null && listener != null) {
                        listener.onFatalError("Something went wrong. Result is empty.");
                    }
                }
            });
            voipThread.start();
            return;
        }
        // Reached only when a previous VoIP thread is still alive.
        listener.onFatalError("The VoIP task has already been launched. Please, wait until finish the previous job and try again.");
    }

    /**
     * Returns a new snapshot whose only field is the last config speed test time from
     * ConfigManager.
     */
    public static SDKState getSdkState(Context context) {
        SDKState state = new SDKState();
        state.setLastConfigSpeedTestTimestamp(ConfigManager.getInstance(context.getApplicationContext()).getLastConfigSpeedTestTimestamp());
        return state;
    }

    /**
     * Runs a page-load test on a background thread and reports the outcome, with cell info
     * attached, through the listener.
     */
    public static void startYoutubeTest(final Context context, YouTubeTestListener listener) {
        EDebug.l("BaseProbe:startYoutubeTest()");

        // A null context is reported to the listener, while a denied permission below returns
        // without any callback.
        if (context == null) {
            listener.onError("Context is null.");
            return;
        }

        if (!AppSettings.getInstance(context).isYoutubeAllowed()) {
            EDebug.l("StartYoutubeTest - permission denied");
            Log.d("NETPROBE_SDK_LOG", "08 - permission denied!");
            return;
        }

        // The null-listener check comes after the permission check, so every callback below may
        // use the listener without a null check.
        if (listener == null) {
            return;
        }

        // Refuses a new test while the previous thread exists and is not TERMINATED.
        if (youtubeThread != null && youtubeThread.getState() != Thread.State.TERMINATED) {
            listener.onError("The previous task is not completed. Closing... Please, wait and start the new test later.");
            return;
        }

        youtubeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The page address can be overridden with the bradania.video.url system
                    // property; otherwise the built-in local address is used.
                    String youtubeSrc = System.getProperty("bradania.video.url", "http://127.0.0.1/YoutubeVideoTestAndroid.html");
                    String videoId = "kTJczUoc26U";
                    String urlParameter = youtubeSrc + "?v=" + videoId;
                    String script = "H4sIAAAAAAAEAIWUy07DMBBF1yDxD2bT2KpUsa+ygDRSeUhAW4FYusmktTBO5NipKui/k4cb3OCku3jmzj1jZ2ycaBEplgpM0PfV5UVBJZKQa66Qj7yfPJIsU4s64H+kWuk1eNNSxxKEsdpnkCa4YDGk9zOCrv2yRosYEiYg9ggajVCbJWXVhbEeV94m4XtojMx31znjdA/yncVq2+NuK/4RrGRNsdZu0hzYZqsGUUbSw2qyFqwJuGhrGn2+asqZ2g8AbZWTaQlarBUryc6dDu6xJlXTUBee1E02oAItJQi1Yl9AUOVynCGv7vCkxehPa51KxwWTaS9spiWtvM+SYiPsYI71Q4zbgjJO1xzMoT1BATw/S6TOsg7f7d10c2h/jmkpV2n2Vl0FF7tN4oTyHEjfUDW39cxMGVFnpE6zzezsmIjT3WT5EoazYB4Gj+Hi+e4hDFaTJZiXATcOdUcSlJbCvCFl4EDKvRYpi/FNlf8FN5eA4nAEAAA=";
                    String queryParameters = "getDomains=1|afterFrameLoadTimeout=15000";
                    // The command is pipe-separated: the test name, url=, script=, then the two
                    // extra query settings.
                    String command = "PAGELOADWPTCEF" + "|" + "url" + "=" + urlParameter + "|" + "script" + "=" + script + "|" + queryParameters;
                    String result = ProbeCommands.getPageLoadResponse(context, command);
                    EDebug.l("BaseProbe:youTubeTestResult: result str -> " + result);

                    // Any response containing ERROR is treated as a failure, with no parsing; an
                    // exception, such as one from a null response, goes to the catch below.
                    if (result.contains("ERROR")) {
                        listener.onError("Error during the test");
                    } else {
                        YouTubeTestResult youTubeTestResult = new YouTubeTestResult(result);
                        List<SCellInfo> cellInfoList = new ArrayList<>();
                        // Each phone state is refreshed before it is converted, so the list
                        // reflects cell info at the end of the test.
                        for (PhoneState phoneState : PhoneState.getAllPhoneStates(context)) {
                            phoneState.refresh(context);
                            cellInfoList.add(phoneState.toSCellInfo());
                        }
                        youTubeTestResult.setCellInfoList(cellInfoList);
                        EDebug.l("BaseProbe:youTubeTestResult: " + youTubeTestResult);
                        listener.onResult(youTubeTestResult);
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                    listener.onError("FATAL ERROR: " + e.getMessage());
                }
            }
        });
        youtubeThread.start();
    }

    /**
     * Starts a new thread on every call; the callback runs on that thread, not on the caller's
     * thread.
     */
    public static void getCurrentNetworkType(final Context context, final INetworkTypeCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String networkType = NetworkUtils.getNetworkType(context, SubscriptionHelper.getInstance().getTelephonyManager(context));
                // The network type string is passed on unchecked, including a null value.
                callback.onComplete(networkType);
            }
        }).start();
    }

}
