/*
 * Uploads locally stored log entries and removes those that were sent or have expired. It skips
 * the whole run on a non-Wi-Fi link unless the run is forced or mobile backup is allowed.
 * Otherwise it loads every entry from ActiveTimeDao and deletes any older than 7 days. It hands
 * each remaining entry to the uploader for its type, deleting the entry only on success.
 * logPassive entries are sent together in JSON-array batches of batchSize. When the loop finishes
 * it stores the time in ConfigManager, and AlarmReceiver reads that value to gate the next backup.
 */
package com.bradania.android.sdk.Workers;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.ActiveTimeDao;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.LogEntry;
import com.bradania.android.sdk.core.AppSettings;
import com.bradania.android.sdk.transfer.ProbeHolder;
import com.bradania.android.sdk.wifispeedtest.WifiSpeedTest;
import com.bradania.android.sdk.data.LogCEvent;
import com.bradania.android.sdk.job.ReportIssueHelper;
import com.bradania.android.sdk.network.ConfigManager;
import com.bradania.android.sdk.network.EventTracker;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.network.NotificationHelper;
import com.bradania.android.sdk.probe.AkamaiTest;
import com.bradania.android.sdk.probe2.ProbeCommandsManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupWorker extends Worker {
    /**
     * Maximum number of logPassive entries per upload request.
     */
    private int batchSize = 100;

    public BackupWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        EDebug.initWritableLogs(context);
    }

    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        return CallbackToFutureAdapter.getFuture(completer -> {
            completer.set(new ForegroundInfo(101, NotificationHelper.buildSyncNotification(getApplicationContext())));
            return "Completer";
        });
    }

    @Override
    public Result doWork() {
        try {

            EDebug.l("BackupWorker - STARTED");
            EventTracker.getInstance().track(getApplicationContext(), EventTracker.EventType.BACKUP_WORKER_START);

            Data data = getInputData();

            // A missing key defaults to false. When true, the network check is bypassed.
            boolean forcePassive = data.getBoolean("IS_FORCE_KEY", false);

            if (!forcePassive
                    && !AppSettings.getInstance(getApplicationContext()).isBackupOverMobileAllowed()
                    && !NetworkUtils.isWifiConnected(getApplicationContext())) {
                EDebug.l("! BackupWorker: isConnectedWifi == false");
                // Returns before setLastBackupRun, so AlarmReceiver's 60-minute gate does not
                // delay the next attempt.
                return Result.success();
            }

            ActiveTimeDao activeTimeDao = AppDatabase.getInstance(getApplicationContext()).activeTimeDao();
            List<LogEntry> list;

            // If loading everything runs out of memory, older rows are pruned and the load is
            // retried, first with a 7-day cutoff and then a 3-day one.
            try {
                list = activeTimeDao.getAll();
            } catch (OutOfMemoryError e) {
                activeTimeDao.deleteOlderThan(System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L);

                try {
                    list = activeTimeDao.getAll();
                } catch (OutOfMemoryError e2) {
                    // The third getAll is unguarded, so another OutOfMemoryError there goes to the
                    // outer catch and the run ends with no uploads.
                    activeTimeDao.deleteOlderThan(System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L);
                    list = activeTimeDao.getAll();
                }
            }

            List<LogEntry> passiveLogList = new ArrayList<>();
            EDebug.l("===== DATA FROM DB ======");

            for (LogEntry entry : list) {
                EDebug.l(entry.timestamp + "|" + entry.type);

                // Age is checked before type, so any entry older than 604,800,000 ms (7 days) is
                // deleted without an upload. A clear event is tracked only for logC, logS and
                // logPassive.
                if (System.currentTimeMillis() - entry.timestamp > 7 * 24 * 60 * 60 * 1000L) {
                    EDebug.l("Removing sample...");
                    LogCEvent.LogCEventType event = toClearType(entry.type);
                    if (event != null)
                        EventTracker.getInstance().track(getApplicationContext(), event);
                    activeTimeDao.delete(entry);

                } else if (entry.type.contentEquals("logA")
                        && new AkamaiTest(null).sendBackupToLogA(getApplicationContext(), entry.data)) {
                    // In each upload branch, the && runs the sender only when the type matches and
                    // deletes the entry only if the sender returns true. A failed upload leaves
                    // the entry for a later run, as do types that match no branch.
                    activeTimeDao.delete(entry);

                } else if (entry.type.contentEquals("logConnectionIssue")
                        && new ReportIssueHelper(getApplicationContext()).sendReport(entry.data, 0)) {
                    activeTimeDao.delete(entry);

                } else if (entry.type.contentEquals("logC")
                        && ProbeCommandsManager.sendBackupToLogC(getApplicationContext(), entry.data)) {
                    activeTimeDao.delete(entry);

                } else if (entry.type.contentEquals("logS")
                        && ProbeHolder.sendBackupToLogS(getApplicationContext(), entry.data)) {
                    activeTimeDao.delete(entry);

                } else if (entry.type.contentEquals("logW")
                        && WifiSpeedTest.uploadBackupLog(getApplicationContext(), entry.data)) {
                    activeTimeDao.delete(entry);

                } else if (entry.type.contentEquals("logPassive")) {
                    // Passive entries are not sent one by one; they are gathered and sent in
                    // batches below.
                    passiveLogList.add(entry);

                } else if (entry.type.contentEquals("logSdkDebug")) {

                    if (System.currentTimeMillis() - entry.timestamp > 7 * 24 * 60 * 60 * 1000L) {
                        activeTimeDao.delete(entry);

                    } else if (EventTracker.isDebugSample(entry.data)) {
                        // A debug entry is deleted when isDebugSample accepts its data; any other
                        // debug entry stays.
                        activeTimeDao.delete(entry);
                    }
                }
            }

            EDebug.l("BackupWorker: passiveLogList size -> " + passiveLogList.size());

            //----------------Send LogPassive----------------
            if (!passiveLogList.isEmpty()) {
                JSONArray jsonArray = new JSONArray();
                List<LogEntry> sentOrErrorLogEntryList = new ArrayList<>();

                for (int i = 0; i < passiveLogList.size(); i++) {
                    try {
                        // An entry whose data is not valid JSON is left out of the batch and out
                        // of the delete list. It stays in the database until the 7-day cutoff
                        // removes it.
                        jsonArray.put(new JSONObject(passiveLogList.get(i).data));
                        sentOrErrorLogEntryList.add(passiveLogList.get(i));
                    } catch (JSONException e) {
                        EDebug.l(e);
                    }

                    // A batch is sent after every batchSize-th entry and after the last one. With
                    // 250 entries it is sent at i = 99, 199 and 249, carrying 100, 100 and 50
                    // items.
                    if ((i + 1) % batchSize == 0 || i == passiveLogList.size() - 1) {
                        EDebug.l("BackupWorker:SENDING: i = " + i);

                        // Rows are deleted only after a successful send. Either way, the list and
                        // array are reset below, so a failed batch is retried in a later run
                        // rather than in this one.
                        if (PassiveWorker.sendToLogPm(getApplicationContext(), jsonArray.toString())) {
                            activeTimeDao.delete(sentOrErrorLogEntryList.toArray(new LogEntry[sentOrErrorLogEntryList.size()]));
                            EDebug.l("BackupWorker:SENT");

                            Bundle extras = new Bundle();
                            extras.putString("state", "BW_SENT_PM");
                            NetworkUtils.sendStateBroadcast(getApplicationContext(), extras);
                        } else {
                            EDebug.l("@ BackupWorker: SENDING - FAILED!");
                        }

                        sentOrErrorLogEntryList.clear();
                        jsonArray = new JSONArray();
                    }
                }
            }

            // Reached only when the whole pass completes without throwing.
            ConfigManager.getInstance(getApplicationContext()).setLastBackupRun(System.currentTimeMillis());
            EDebug.l("BackupWorker - FINISHED");

        } catch (Throwable e) {
            EDebug.l(e);
        }

        // Success is returned on every path, including caught errors, so WorkManager never retries
        // this run.
        return Result.success();
    }

    /**
     * Maps a log type to the event tracked when such an entry expires. Other types give null, and
     * no event is tracked for them.
     */
    private LogCEvent.LogCEventType toClearType(String type) {
        if (type.contentEquals("logC")) {
            return LogCEvent.LogCEventType.DB_CLEAR_LOG_C;

        } else if (type.contentEquals("logS")) {
            return LogCEvent.LogCEventType.DB_CLEAR_LOG_S;

        } else if (type.contentEquals("logPassive")) {
            return LogCEvent.LogCEventType.DB_CLEAR_LOG_PM;
        }

        return null;
    }
}
