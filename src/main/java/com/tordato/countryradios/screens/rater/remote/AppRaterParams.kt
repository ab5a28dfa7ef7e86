/*
 * Holds the rater settings read from a JSON string, and any missing key falls back to its value in
 * DEFAULT.
 */
package com.tordato.countryradios.screens.rater.remote

import org.json.JSONObject

data class AppRaterParams(
    val enabled: Boolean,
    val zappingCount: Int,
    val minimumSessions: Int,
) {
    companion object {
        val DEFAULT = AppRaterParams(true, 2, 5)
        private val DISABLED = DEFAULT.copy(enabled = false)

        /**
         * Returns null when the JSON is malformed or parsing throws.
         */
        fun parse(json: String) = kotlin.runCatching {
            parseTooltip(JSONObject(json))
        }.getOrNull()

        fun parseTooltip(obj: JSONObject): AppRaterParams {
            // A missing "enabled" counts as true. When it is false, the other keys are ignored and
            // DISABLED is returned with the default counts. For example, {"zapping_count":4} gives
            // (true, 4, 5). Note that "from_session" maps to minimumSessions.
            if (!obj.optBoolean("enabled", DEFAULT.enabled)) return DISABLED
            return AppRaterParams(
                enabled = true,
                zappingCount = obj.optInt("zapping_count", DEFAULT.zappingCount),
                minimumSessions = obj.optInt("from_session", DEFAULT.minimumSessions),
            )
        }
    }
}
