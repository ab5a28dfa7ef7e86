package com.zalrobex.weplansdk

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import com.zalrobex.sdk.core.broadcast.receiver.SdkReceiver
import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.init.WeplanSdkException

/**
 * The SDK's entry: withContext(..).withClientId(..).withClientSecret(..).listening(..).enable() stores
 * the credentials as the SDK's account and starts the SDK; disable() stops it.
 */
object WeplanSdk {

    /** The SDK's own process, as the manifest names it for its providers, receiver and jobs. */
    const val PROCESS_SUFFIX = ":weplansdk"

    fun withContext(context: Context): Builder = Builder(context.applicationContext)

    fun isSdkProcess(context: Context): Boolean =
        currentProcessName(context) == context.applicationInfo.packageName + PROCESS_SUFFIX

    fun disable(context: Context) {
        AppHostChecker.get(context).getPreferences().saveBooleanPreference(AutoInitConditions.KEY_ENABLED, false)
        SdkReceiver.notifySdkDisabled(context)
    }

    private fun currentProcessName(context: Context): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        return manager?.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
    }

    class Builder internal constructor(private val context: Context) {
        private var clientId: String = ""
        private var clientSecret: String = ""
        private var callback: WeplanSdkCallback? = null

        fun withClientId(clientId: String) = apply { this.clientId = clientId }

        fun withClientSecret(clientSecret: String) = apply { this.clientSecret = clientSecret }

        fun listening(callback: WeplanSdkCallback) = apply { this.callback = callback }

        fun enable() {
            if (clientId.isBlank() || clientSecret.isBlank()) {
                callback?.onSdkError(WeplanSdkException("Client id and client secret are required"))
                return
            }
            try {
                val host = AppHostChecker.get(context)
                host.getSdkAccountRepository().saveCredentials(clientId, clientSecret)
                host.getPreferences().saveBooleanPreference(AutoInitConditions.KEY_ENABLED, true)
                SdkRepositoryProvider.getRepository(context).checkCanStart { canStart ->
                    if (canStart) {
                        SdkReceiver.notifySdkEnabled(context)
                        callback?.onSdkInit()
                    } else {
                        callback?.onSdkError(WeplanSdkException("The SDK can not start on this host"))
                    }
                }
            } catch (e: Exception) {
                Logger.error(e, "Error enabling the sdk")
                callback?.onSdkError(WeplanSdkException("Error enabling the sdk", e))
            }
        }
    }
}
