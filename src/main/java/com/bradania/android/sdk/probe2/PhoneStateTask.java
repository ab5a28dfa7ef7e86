/*
 * Runs on a dedicated looper thread that keeps a SignalListener registered for signal-strength and
 * service-state changes. It owns the timestamped maps the listener fills and the md5 values of the
 * last recorded service state and signal strength, which the listener compares against to skip
 * repeats. run does not return while the loop is running, so the task needs its own thread.
 */
package com.bradania.android.sdk.probe2;

import android.content.Context;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.cellinfo.SignalStrengthSummary;
import com.bradania.android.sdk.module.SubscriptionHelper;

import java.util.HashMap;

class PhoneStateTask implements Runnable{

    /**
     * Shared with the creator. Keys are millisecond timestamps and values are the text form of
     * each recorded state.
     */
    final HashMap serviceStates;
    final SignalStrengthSummary signalSummary;
    final HashMap signalStrengths;
    final Context context;

    /**
     * Hold the md5 values of the last recorded entries; they stay empty until the first record.
     */
    private String lastServiceState;
    private String lastSignalStrength;

    public PhoneStateTask(HashMap serviceStates, SignalStrengthSummary signalSummary, HashMap signalStrengths, Context context)
    {
        this.serviceStates = serviceStates;
        this.signalSummary = signalSummary;
        this.signalStrengths = signalStrengths;
        this.context = context;
        lastServiceState="";
        lastSignalStrength="";

    }

    /**
     * Static accessors that SignalListener uses to read and replace the stored values; each setter
     * returns the value it stored.
     */
    public static String getLastServiceState(PhoneStateTask task) {
        return task.lastServiceState;
    }

    public static String setLastServiceState(PhoneStateTask task, String lastServiceState) {
        task.lastServiceState = lastServiceState;
        return lastServiceState;
    }

    public static String getLastSignalStrength(PhoneStateTask task) {
        return task.lastSignalStrength;
    }

    public static String setLastSignalStrength(PhoneStateTask task, String lastSignalStrength) {
        task.lastSignalStrength = lastSignalStrength;
        return lastSignalStrength;
    }

    public void run() {
        // Must come before the listener is created, because a PhoneStateListener delivers its
        // callbacks through the looper of the thread that constructs it.
        Looper.prepare();
        ProbeCommands.setPhoneStateListener(new SignalListener(this));
        TelephonyManager telephonyManager = SubscriptionHelper.getInstance().getDefaultTelephonyManager(context);
        telephonyManager.listen(
                ProbeCommands.getPhoneStateListener(),
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE
        );
        Looper.loop();
    }

}
