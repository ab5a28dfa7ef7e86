package com.bradania.android.sdk.probe2;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.network.NetworkUtils;

/**
 * Receives telephony callbacks for a PhoneStateTask and records each service state and signal
 * strength in the task's maps. An entry is added only when its NetworkUtils.md5 value differs from
 * the last one stored, so identical repeated updates add nothing.
 */
class SignalListener extends PhoneStateListener{

    private final PhoneStateTask owner;

    public SignalListener(PhoneStateTask owner)
    {
        this.owner = owner;
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
        if (serviceState == null)
            return;

        try {

            if (!NetworkUtils.md5(serviceState.toString()).contentEquals(PhoneStateTask.getLastServiceState(owner))){
                // Keyed by the current time in milliseconds, so two changes within the same
                // millisecond keep only the later one.
                owner.serviceStates.put(System.currentTimeMillis(), serviceState.toString());
                PhoneStateTask.setLastServiceState(owner, NetworkUtils.md5(serviceState.toString()));
            }

        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        try {
            // The summary sees every callback; only the timestamped log is deduplicated.
            owner.signalSummary.update(signalStrength);
            if (signalStrength != null){
                if (!NetworkUtils.md5(signalStrength.toString()).contentEquals(PhoneStateTask.getLastSignalStrength(owner))){
                    owner.signalStrengths.put(System.currentTimeMillis(), signalStrength.toString());
                    PhoneStateTask.setLastSignalStrength(owner, NetworkUtils.md5(signalStrength.toString()));
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
    }
}
