/*
 * Holds the consent popup timing thresholds in minutes and builds them from a JSON string. Each
 * key is read on its own, so a missing or wrong-typed key falls back to its DEFAULT value while
 * the other key still applies. Negative values are clamped to 0. Invalid JSON makes the JSONObject
 * constructor throw.
 */
package com.tordato.countryradios.remoteconfig.cmppopup

import org.json.JSONObject

class CmpPopupConfiguration(
    val timeSinceFirstLaunchMinutes: Long,
    val timeSinceLastPopupMinutes: Int
) {
    companion object {
        val DEFAULT = CmpPopupConfiguration(
            timeSinceFirstLaunchMinutes = 0,
            timeSinceLastPopupMinutes = 7 * 24 * 60
        )

        fun parse(json: String): CmpPopupConfiguration {
            val j = JSONObject(json)
            val timeSinceFirstLaunchMinutes = kotlin.runCatching {
                j.getLong("first_launch_minutes").coerceAtLeast(0L)
            }.getOrDefault(DEFAULT.timeSinceFirstLaunchMinutes)
            val timeSinceLastPopupMinutes = kotlin.runCatching {
                j.getInt("time_since_last_popup_minutes").coerceAtLeast(0)
            }.getOrDefault(DEFAULT.timeSinceLastPopupMinutes)
            return CmpPopupConfiguration(
                timeSinceFirstLaunchMinutes = timeSinceFirstLaunchMinutes,
                timeSinceLastPopupMinutes = timeSinceLastPopupMinutes
            )
        }
    }
}
