/*
 * Holds the AppHarbr settings and parses them from a JSON string. A missing boolean key falls back
 * to the matching DEFAULT value. parse returns null instead of throwing when the text is not a
 * valid JSON object.
 */
package com.garlano.coreprovider.ads.appharbr

import org.json.JSONObject

data class AppHarbrParams(
    val muteSound: Boolean,
    val checkBanners: Boolean,
    val checkMrecBanners: Boolean,
    val interstitialSecondsLimit: Int?,
) {
    companion object {

        val DEFAULT = AppHarbrParams(
            muteSound = true,
            checkBanners = false,
            checkMrecBanners = false,
            interstitialSecondsLimit = 15,
        )

        fun parse(json: String): AppHarbrParams? {
            return runCatching { parseTooltip(JSONObject(json)) }.getOrNull()
        }

        private fun parseTooltip(json: JSONObject): AppHarbrParams {
            val muteSound = json.optBoolean("mute_sound", DEFAULT.muteSound)
            val checkBanners = json.optBoolean("check_banners", DEFAULT.checkBanners)
            val checkMrecBanners = json.optBoolean("check_mrec_banners", DEFAULT.checkMrecBanners)

            // A missing, non-numeric or negative interstitial_seconds becomes null, not DEFAULT's
            // 15. A value of 0 stays 0, and DefaultAdsSdkInitializer then ignores it.
            val interstitialSecondsRaw = json.optInt("interstitial_seconds", -1)
            val interstitialSeconds = interstitialSecondsRaw.takeIf { it >= 0 }

            return AppHarbrParams(
                muteSound = muteSound,
                checkBanners = checkBanners,
                checkMrecBanners = checkMrecBanners,
                interstitialSecondsLimit = interstitialSeconds,
            )
        }
    }
}
