/*
 * Carries SDK events through a broadcast. The companion builds an intent addressed to this
 * receiver, adds an int "eventType" extra and sends it. onReceive reads that extra back into an
 * EventType and dispatches it to the heartbeat notification or the event repository. Sender and
 * receiver must agree on the extra key and the enum values.
 */
package com.zalrobex.sdk.core.broadcast.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.SdkEvent
import com.zalrobex.weplansdk.appHostSDK
import com.zalrobex.weplansdk.notifyHeartbeat

internal class HeartbeatReceiver: BroadcastReceiver() {

    companion object HeartbeatSender {

        /**
         * Naming this class makes the broadcast explicit, so only this receiver gets it; the
         * action is the app's package name plus a fixed suffix.
         */
        private fun buildIntent(context: Context): Intent {
            return Intent(context, HeartbeatReceiver::class.java)
                    .setAction(
                        context.applicationInfo.packageName + ".zalrobex.weplansdk.heartbeatReceiver"
                    )
        }

        fun sendUserConsentShow(context: Context) {
            val intent = buildIntent(context)
            intent.putExtra("eventType", EventType.UserConsentShow.value)
            context.sendBroadcast(intent)
        }

        /**
         * Builds and sends the same broadcast as sendUserConsentShow.
         */
        fun notifyUserConsentShow(context: Context) {
            val intent = buildIntent(context)
            intent.putExtra("eventType", EventType.UserConsentShow.value)
            context.sendBroadcast(intent)

        }

        fun sendHeartbeat(context: Context) {
            val intent = buildIntent(context)
            intent.putExtra("eventType", EventType.Heartbeat.value)
            context.sendBroadcast(intent)
        }
    }

    /**
     * Only value travels in the intent, and fromValue maps any unmatched int, for example 7, to
     * Unknown.
     */
    enum class EventType(val value: Int) {
        Unknown(-1),
        Heartbeat(0),
        UserConsentShow(1),
        UserConsentAllow(2);

        companion object EventTypeParser {
            fun fromValue(value: Int): EventType =
                values().firstOrNull { it.value == value } ?: Unknown
        }
    }

    /**
     * A missing extra falls back to -1, which parses to Unknown.
     */
    private fun Intent.parseEventType(): EventType =
        EventType.fromValue(getIntExtra("eventType", EventType.Unknown.value))

    private fun Context.allowUserConsent() {
        // Both consent handlers pass enableOnNextBoot = true to the repository.
        appHostSDK.getEventRepository().notifyEvent(SdkEvent.UserConsentAllow, enableOnNextBoot = true)
    }

    private fun Context.showUserConsent() {
        appHostSDK.getEventRepository().notifyEvent(SdkEvent.UserConsentShow, enableOnNextBoot = true)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        Logger.Log.info("Sending Heartbeat Events from Receiver")
        // A null context or intent, and an Unknown event, are dropped after the log line.
        if (context != null && intent != null) {
            when(intent.parseEventType()) {
                EventType.Heartbeat -> context.notifyHeartbeat()
                EventType.UserConsentShow -> context.showUserConsent()
                EventType.UserConsentAllow -> context.allowUserConsent()
                else -> {}
            }
        }
    }
}
