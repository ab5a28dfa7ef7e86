/*
 * Runs an AkamaiTest as a WorkManager job and reports its outcome as the work result. doWork first
 * turns the input Data into a Bundle and starts the test with a listener. It then blocks, polling
 * two volatile flags that the listener sets, for up to 600000 ms. The work succeeds only if the
 * test reported completion without error before that limit. getForegroundInfoAsync supplies a sync
 * notification under id 101 when the work runs in the foreground.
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
import com.bradania.android.sdk.network.NotificationHelper;
import com.bradania.android.sdk.probe.AkamaiTest;

public class AkamaiWorker extends Worker {
    /**
     * Written from the test's finish callback and read by the polling loop in doWork; volatile
     * makes the callback's writes visible to that loop.
     */
    private volatile boolean isError = false;
    private volatile boolean isSuccess = false;

    public AkamaiWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        // The future completes at once with ForegroundInfo id 101, the same id BackupWorker uses.
        return CallbackToFutureAdapter.getFuture(completer -> {
            completer.set(new ForegroundInfo(101, NotificationHelper.buildSyncNotification(getApplicationContext())));
            return "Completer";
        });
    }

    @NonNull
    @Override
    public Result doWork() {
        EDebug.l("AkamaiWorker::onStartJob()");
        Bundle extras = toBundle(getInputData());

        // The callback sets isSuccess to the opposite of error, so exactly one flag becomes true
        // and the wait loop ends.
        AkamaiTest.TestFinishedListener listener = new AkamaiTest.TestFinishedListener() {
            @Override
            public void onFinished(boolean error) {
                EDebug.l("AkamaiWorker::Exit callback fired | isError = " + error);
                isError = error;
                isSuccess = !isError;
            }
        };
        AkamaiTest akamaiTest = new AkamaiTest(listener);
        akamaiTest.start(getApplicationContext(), extras);

        // 600000 ms is 10 minutes. The loop re-checks the flags continuously with no sleep,
        // keeping this worker thread busy until a flag is set or time runs out.
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < 600000) {
            if (isError || isSuccess) {
                break;
            }
        }

        EDebug.l("AkamaiWorker: FINISHED! isSuccess: " + isSuccess + " | isError: " + isError + " | timeout: " + (System.currentTimeMillis() - startTime < 300000));

        // A timeout leaves both flags false and so returns failure, as does a reported error.
        if (isSuccess) {
            return Result.success();
        } else {
            return Result.failure();
        }
    }

    /**
     * Copies only keys present in the input; absent keys are left out so the test can apply its
     * own defaults.
     */
    private Bundle toBundle(Data data) {
        Bundle bundle = new Bundle();

        if (data.getString("protocol") != null)
            bundle.putString("protocol", data.getString("protocol"));
        if (data.getString("host") != null)
            bundle.putString("host", data.getString("host"));
        // For int keys, -1 marks absence, so an input value of exactly -1 is dropped just like a
        // missing key.
        if (data.getInt("sleep", -1) != -1)
            bundle.putInt("sleep", data.getInt("sleep", -1));
        if (data.getInt("testDuration", -1) != -1)
            bundle.putInt("testDuration", data.getInt("testDuration", -1));
        if (data.getInt("port", -1) != -1)
            bundle.putInt("port", data.getInt("port", -1));
        // Boolean keys are always copied and default to true when missing.
        bundle.putBoolean("tcpNoDelay", data.getBoolean("tcpNoDelay", true));
        if (data.getString("city") != null)
            bundle.putString("city", data.getString("city"));

        bundle.putBoolean("routerPing", data.getBoolean("routerPing", true));
        if (data.getInt("pingCount", -1) != -1)
            bundle.putInt("pingCount", data.getInt("pingCount", -1));
        if (data.getInt("pingTimeout", -1) != -1)
            bundle.putInt("pingTimeout", data.getInt("pingTimeout", -1));
        if (data.getInt("pingDeadline", -1) != -1)
            bundle.putInt("pingDeadline", data.getInt("pingDeadline", -1));
        if (data.getInt("pingSleep", -1) != -1)
            bundle.putInt("pingSleep", data.getInt("pingSleep", -1));

        return bundle;
    }
}
