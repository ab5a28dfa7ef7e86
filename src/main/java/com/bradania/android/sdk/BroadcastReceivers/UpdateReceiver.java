/*
 * Starts the SDK again through SdkLauncher.initSdk once the host app's own package has been
 * replaced by an update.
 */
package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.SdkLauncher;

/** After the host app was updated, starts the SDK again (its alarms and work were cleared). */
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only ACTION_MY_PACKAGE_REPLACED triggers the restart; the system sends it just to the
        // app that was updated, and null intents or other actions do nothing.
        if (intent != null && Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            EDebug.l("UpdateReceiver::onReceive: package replaced");
            SdkLauncher.initSdk(context.getApplicationContext());
        }
    }
}
