/*
 * Turns a bundled SDK on or off from a Firebase Remote Config flag by toggling five manifest
 * components through PackageManager. remoteShouldInitSdk reads the flag as true, false or null. On
 * true, init enables the components before starting the SDK; on false, it disables them; on null,
 * it leaves them as they are. deactivateIfNecessary acts only on false.
 */
package com.tordato.bradania.wrapper

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.bradania.android.sdk.BradaniaSDK

object BradaNiaWrapper {

    fun init(context: Context) {
        when (remoteShouldInitSdk()) {
            true -> turnOnBradania(context)
            false -> turnOffBradaniaReceivers(context)
            null -> { /* no-op */ }
        }
    }

    fun deactivateIfNecessary(context: Context) {
        if (remoteShouldInitSdk() == false) {
            turnOffBradaniaReceivers(context)
        }
    }

    /**
     * A key absent from getAll gives null, as does a present key whose value comes from any source
     * other than remote or default. For example, a fetched "true" yields true.
     */
    fun remoteShouldInitSdk() : Boolean? {
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        return firebaseRemoteConfig.all.containsKey("INIT_BRADANIA_SDK")
            .takeIf { it }?.run {
                return@run with(firebaseRemoteConfig.getValue("INIT_BRADANIA_SDK")) {
                    return@with when (this.source) {
                        FirebaseRemoteConfig.VALUE_SOURCE_REMOTE, FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> this.asBoolean()
                        else -> null
                    }
                }
            }
    }

    val sdkComponents get() = listOf(
        "com.bradania.android.sdk.Services.PassiveMeasurementsService",
        "com.bradania.android.sdk.BroadcastReceivers.GeofenceBroadcastReceiver",
        "com.bradania.android.sdk.Workers.AlarmReceiver",
        "com.bradania.android.sdk.BroadcastReceivers.BootReceiver",
        "com.bradania.android.sdk.BroadcastReceivers.UpdateReceiver"
    )

    fun turnOnBradania(context: Context) {
        sdkComponents.forEach { providerName ->
            runCatching {
                val cn = ComponentName(context, providerName)
                // Only components that are currently disabled are reset to DEFAULT, so the
                // manifest's own enabled flag applies again. runCatching drops an exception from
                // one component so the loop and the SDK init below still run.
                if (context.packageManager.getComponentEnabledSetting(cn)
                    == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                    context.packageManager.setComponentEnabledSetting(cn,
                        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                        PackageManager.DONT_KILL_APP)
                }
            }
        }
        BradaniaSDK.init(context)
    }

    fun turnOffBradaniaReceivers(context: Context) {
        sdkComponents.forEach { providerName ->
            runCatching {
                val cn = ComponentName(context, providerName)
                // Disables every listed component unconditionally; DONT_KILL_APP keeps the running
                // process alive after the change.
                context.packageManager.setComponentEnabledSetting(cn,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP)
            }
        }
    }
}
