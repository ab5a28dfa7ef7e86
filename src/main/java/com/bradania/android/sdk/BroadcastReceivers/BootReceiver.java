/*
 * Re-arms the SDK's repeating alarm after the device boots. It does this by passing the
 * application context to AlarmReceiver.setAlarm when the boot-completed broadcast arrives.
 */
package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Workers.AlarmReceiver;

/** After a reboot, re-arms the SDK's alarm chain (enabled by AlarmReceiver). */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, or a null intent, is ignored, so only the system's boot broadcast arms
        // the alarm from here.
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            EDebug.l("BootReceiver::onReceive: boot completed");
            AlarmReceiver.setAlarm(context.getApplicationContext());
        }
    }
}
