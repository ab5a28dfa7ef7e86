// Stand-in for the Monedata SDK (io.monedata, not served by Maven Central): keeps the SDK's
// started/stopped state and consent flag for this app; it collects and sends nothing.
package io.monedata

import android.content.Context

object Monedata {
    @Volatile
    var isStarted: Boolean = false
        private set

    fun initialize(context: Context, assetKey: String, enableLogs: Boolean, onReady: (Boolean) -> Unit) {
        isStarted = assetKey.isNotBlank()
        onReady(isStarted)
    }

    fun stop(context: Context) {
        isStarted = false
    }

    fun enableBackgroundLocation(context: Context, enabled: Boolean) = Unit

    object Consent {
        @Volatile
        var value: Boolean? = null
            private set

        fun set(context: Context, consented: Boolean) {
            value = consented
        }
    }
}
