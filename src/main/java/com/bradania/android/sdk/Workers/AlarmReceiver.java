/*
 * Handles the repeating wake-up alarm. On each delivery it may enqueue one-time passive, config
 * and backup work, then schedules the next alarm. Each of the three checks sits in its own
 * try/catch, so a failure in one neither blocks the others nor stops setAlarm at the end. A worker
 * is started only when neither its periodic nor its one-time tag is running and its last recorded
 * run is old enough. The backup check also requires Wi-Fi. setAlarm needs the permission flag from
 * AppSettings, drops any pending alarm, enables BootReceiver, and arms one RTC_WAKEUP alarm after
 * an interval from config or a 30-minute default.
 */
package com.bradania.android.sdk.Workers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bradania.android.sdk.BroadcastReceivers.BootReceiver;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.core.AppSettings;
import com.bradania.android.sdk.data.config.AlarmConfig;
import com.bradania.android.sdk.models.config.ConfigProvider;
import com.bradania.android.sdk.network.ConfigLoader;
import com.bradania.android.sdk.network.ConfigManager;
import com.bradania.android.sdk.network.EventTracker;
import com.bradania.android.sdk.network.NetworkUtils;

import java.util.Calendar;

/**
 * Each alarm may start passive, config and backup work, then arms the next one-shot alarm. The
 * alarm chain continues only through setAlarm at the end of onReceive.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context1, Intent intent) {
        EDebug.initWritableLogs(context1);
        EDebug.l("AlarmReceiver:" + intent.toString());

        // The application context is used for WorkManager and the singletons, since the receiver's
        // own context is valid only during onReceive.
        Context context = context1.getApplicationContext();

        EventTracker.getInstance().track(context, EventTracker.EventType.ALARM_RECEIVER_START);

        try {
            long lastPassiveRun = ConfigManager.getInstance(context).getLastPassiveWorkerLaunch();

            // 25 * 60 * 1000 = 1,500,000 ms. A passive run recorded 20 minutes ago is therefore
            // skipped, while one from 26 minutes ago lets a new one start.
            if (!NetworkUtils.isWorkRunning(context, "PASSIVE_WORKER")
                    && !NetworkUtils.isWorkRunning(context, "PASSIVE_WORKER_ONE_TIME")
                    && System.currentTimeMillis() - lastPassiveRun > 25 * 60 * 1000L) {

                // The one-time passive request carries IS_FORCE_KEY set to true in its input data.
                Data inputData = new Data.Builder()
                        .putBoolean("IS_FORCE_KEY", true)
                        .build();

                OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PassiveWorker.class)
                        .setInputData(inputData)
                        .addTag("PASSIVE_WORKER_ONE_TIME")
                        .build();

                // Cancelling by tag removes any work carrying this tag, even work enqueued under
                // another unique name. REPLACE then swaps out whatever is queued under the unique
                // name.
                WorkManager.getInstance(context).cancelAllWorkByTag("PASSIVE_WORKER_ONE_TIME");
                WorkManager.getInstance(context).enqueueUniqueWork("PASSIVE_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, request);
                EDebug.l("! AlarmReceiver::onReceive(): PassiveWorker STARTED by ALARM");
            } else {
                EDebug.l("! AlarmReceiver::onReceive(): PassiveWorker SKIPPED by ALARM");
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        try {
            long lastConfigRun = ConfigManager.getInstance(context).getLastConfigWorkerLaunch();

            // The config check uses the same 25-minute gate and running-work test as the passive
            // one, with its own timestamp and tags.
            if (!NetworkUtils.isWorkRunning(context, "CONFIG_COMMAND_WORKER")
                    && !NetworkUtils.isWorkRunning(context, "CONFIG_COMMAND_WORKER_ONE_TIME")
                    && System.currentTimeMillis() - lastConfigRun > 25 * 60 * 1000L) {

                ConfigWorker.workerVersion = 1;

                OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ConfigWorker.class)
                        .addTag("CONFIG_COMMAND_WORKER_ONE_TIME")
                        .build();

                WorkManager.getInstance(context).cancelAllWorkByTag("CONFIG_COMMAND_WORKER_ONE_TIME");
                WorkManager.getInstance(context).enqueueUniqueWork("CONFIG_COMMAND_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, request);
                EDebug.l("! AlarmReceiver::onReceive(): ConfigWorker STARTED by ALARM");
            } else {
                EDebug.l("! AlarmReceiver::onReceive(): ConfigWorker SKIPPED by ALARM");
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        try {
            // lastBackupRun is written by BackupWorker only when it reaches the end of its run. A
            // run that stopped early for lack of Wi-Fi therefore does not hold back the next
            // attempt.
            long lastBackupRun = ConfigManager.getInstance(context).getLastBackupRun();

            // Backup uses a 60-minute gate (3,600,000 ms) and also requires a Wi-Fi connection at
            // alarm time.
            if (!NetworkUtils.isWorkRunning(context, "BackupWorker")
                    && !NetworkUtils.isWorkRunning(context, "BackupWorker_ONE_TIME")
                    && System.currentTimeMillis() - lastBackupRun > 60 * 60 * 1000L
                    && NetworkUtils.isWifiConnected(context)
            ) {
                OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BackupWorker.class)
                        .addTag("BackupWorker_ONE_TIME")
                        .build();

                WorkManager.getInstance(context).cancelAllWorkByTag("BackupWorker_ONE_TIME");
                WorkManager.getInstance(context).enqueueUniqueWork("BackupWorker_ONE_TIME", ExistingWorkPolicy.REPLACE, request);
                EDebug.l("! AlarmReceiver::onReceive(): BackupWorker STARTED by ALARM");
            } else if (System.currentTimeMillis() - lastBackupRun <= 60 * 60 * 1000L) {
                EDebug.l("! AlarmReceiver::onReceive(): BackupWorker SKIPPED by ALARM [BW_false_interval]");

            } else if (!NetworkUtils.isWifiConnected(context)) {
                EDebug.l("! AlarmReceiver::onReceive(): BackupWorker SKIPPED by ALARM [BW_wifi_not_connected1]");
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        setAlarm(context);
    }

    public static void cancelAlarm(Context context) {
        // With no AlarmManager there is nothing to cancel, so it returns quietly.
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarm == null)
            return;
        PendingIntent pi = createAlarmIntent(context);
        alarm.cancel(pi);
    }

    public static void setAlarm(Context context) {

        boolean permissionGranted = AppSettings.getInstance(context).isPermissionGranted();
        // Without permission it returns before re-arming, so the chain stops until setAlarm is
        // called again.
        if (!permissionGranted) {
            // Returning here also skips the boot receiver enabling below.
            EDebug.l("AlarmReceiver::setAlarm: Alarm - permission denied");
            Log.d("BRADANIA_SDK_LOG", "09 - permission denied!");
            return;
        }

        // Any pending alarm built from the same intent is removed first, so only the one set below
        // remains.
        cancelAlarm(context);
        // DONT_KILL_APP keeps the app process alive while the component state changes.
        enableBootReceiver(context);

        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        try {
            PendingIntent pi = createAlarmIntent(context);

            // The default is 30 minutes (1,800,000 ms). Each link of the config chain is
            // null-checked, so a missing config, settings, alarms or per-package entry keeps that
            // default.
            long wakeUpInterval = 30 * 60 * 1000L;
            ConfigProvider config = ConfigLoader.loadConfig(context, null);

            if (config != null
                    && config.getSettings() != null
                    && config.getSettings().getAlarms() != null
                    && config.getSettings().getAlarms().getByPackage(context.getPackageName()) != null) {

                AlarmConfig alarmConfig = config.getSettings().getAlarms().getByPackage(context.getPackageName());

                if (alarmConfig.getWakeUpIntervalSec() != null) {
                    // The config value is in seconds, so 900 becomes 900,000 ms. Multiplying by
                    // 1000L does the arithmetic in long.
                    wakeUpInterval = alarmConfig.getWakeUpIntervalSec() * 1000L;
                }
            }

            EDebug.l("AlarmReceiver::setAlarm(): wakeUpInterval: " + wakeUpInterval);
            // set is one-shot, and AlarmManager treats it as inexact from API 19, so delivery can
            // be deferred. The next alarm exists only if onReceive calls setAlarm again.
            alarm.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + wakeUpInterval, pi);
        } catch (Exception e) {
            EDebug.l(e);
        }

        EDebug.l("AlarmReceiver::setRepeating()");
    }

    private static void enableBootReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * cancelAlarm and setAlarm both build this same intent (same action, request code 0), so
     * cancel matches the alarm that was set. FLAG_IMMUTABLE is required for PendingIntents on
     * recent Android versions.
     */
    private static PendingIntent createAlarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.bradania.android.action.ALARM");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
