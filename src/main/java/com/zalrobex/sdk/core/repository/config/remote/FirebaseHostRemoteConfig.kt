/*
 * Answers settings requests sent by broadcast. SdkReceiver reads an integer KPI code from the
 * incoming intent and maps it to a KpiType. It fetches the matching current Web, Video or
 * SpeedTest settings from the SDK repositories and serializes them to JSON. broadcastSettings then
 * sends that JSON back in a new broadcast limited to the app's own package, carrying the same code
 * so the listener can tell which settings arrived. Requests with an unrecognized or missing code
 * get no reply.
 */
package com.zalrobex.sdk.core.repository.config.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zalrobex.utils.async.doAsync
import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.SdkProvider
import com.zalrobex.weplansdk.SpeedTestSettings
import com.zalrobex.weplansdk.VideoSettings
import com.zalrobex.weplansdk.WebSettings
import com.zalrobex.weplansdk.toJsonString

class FirebaseHostRemoteConfig {

    enum class KpiType(val code: Int) {
        Unknown(0),
        Video(1),
        Web(2),
        SpeedTest(3);
        companion object {
            /**
             * Scans the enum in order, and any code not listed, such as 7, yields Unknown rather
             * than throwing, so callers need no error handling.
             */
            fun fromCode(value: Int): KpiType {
                values().forEach {
                    if (it.code == value) {
                        return it
                    }
                }
                return Unknown
            }
        }
    }

    companion object {

        /**
         * The action is the application's package name plus a fixed suffix, so the reply action
         * differs for each app that includes this code.
         */
        private fun getSettingsAction(context: Context) = context.applicationInfo.packageName + ".zalrobex.weplansdk.kpi.settings.receive"

        fun broadcastSettings(context: Context, hostKpi: KpiType, json: String) {
            Logger.info("Returning settings of ${hostKpi.name} -> $json")
            val broadcastIntent = Intent().also {
                it.setPackage(context.packageName)
                it.action = getSettingsAction(context)
                // The reply reuses the request key, so the code that asked (for example 2 for Web)
                // comes back next to the JSON it belongs to.
                it.putExtra("KPI_SETTINGS_REQUEST", hostKpi.code)
                it.putExtra("KPI_SETTINGS_VALUE", json)
            }
            context.sendBroadcast(broadcastIntent)
        }

    }

    class SdkReceiver : BroadcastReceiver() {

        companion object

        private fun getWebSettings(context: Context): WebSettings = SdkProvider.get(context).repositories().kpiSettings().webSettings().current()
        private fun getVideoSettings(context: Context): VideoSettings = SdkProvider.get(context).repositories().kpiSettings().videoSettings().current()
        private fun getSpeedTestSettings(context: Context): SpeedTestSettings = SdkProvider.get(context).repositories().kpiSettings().speedTestSettings().current()

        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra falls back to code 0, which maps to Unknown and so gets no answer
            // below.
            val hostKpi = KpiType.fromCode(intent.getIntExtra("KPI_SETTINGS_REQUEST", KpiType.Unknown.code))

            Logger.info("Received petition of setting ${hostKpi.name}")
            // The repository lookup, the JSON conversion and the reply all run inside the doAsync
            // block rather than directly in onReceive.
            doAsync {

                val json = when (hostKpi) {
                    KpiType.Web -> getWebSettings(context).toJsonString()
                    KpiType.Video -> getVideoSettings(context).toJsonString()
                    KpiType.SpeedTest -> getSpeedTestSettings(context).toJsonString()
                    // Unknown requests get no answer
                    else -> return@doAsync
                }

                broadcastSettings(context, hostKpi, json)

            }
        }

    }

}
