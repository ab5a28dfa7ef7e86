/*
 * Builds the near-me popup config from a remote JSON string, reading each field independently of
 * the other.
 */
package com.tordato.countryradios.remoteconfig.nearme

import org.json.JSONObject

/**
 * Reads SHOW_LOCATION_POPUP_SETTINGS, e.g. {"location": "AFTER_PLAY", "min_sessions": 2}. A missing
 * field keeps the default's; an unknown location or malformed JSON throws.
 */
object NearMePopupParser {
    fun parse(json: String): NearMePopupRemoteConfig {
        val obj = JSONObject(json)
        val default = NearMePopupRemoteConfig.DEFAULT
        // valueOf is case-sensitive, so "after_play" throws IllegalArgumentException. optInt falls
        // back on a non-numeric min_sessions but turns the string "3" into 3.
        return NearMePopupRemoteConfig(
            popupLocation = if (obj.has("location")) NearMePopupLocation.valueOf(obj.getString("location"))
            else default.popupLocation,
            minSessions = obj.optInt("min_sessions", default.minSessions)
        )
    }
}
