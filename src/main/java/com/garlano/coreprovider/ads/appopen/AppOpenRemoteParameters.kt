/*
 * Holds the remote settings for app-open ads and builds them from a JSON string. Each key is read
 * on its own, so a missing or mistyped key falls back to that field of DEFAULT. Text that cannot
 * be parsed as a JSON object yields DEFAULT as a whole.
 */
package com.garlano.coreprovider.ads.appopen

import org.json.JSONObject

public data class AppOpenRemoteParameters(
    val isEnabledShowOnResume: Boolean,
    val showOnSplashAfterSession: Int,
    val showOnResumeAfterSession: Int,

    /**
     * In case of 'false', we can only show an app open ad when it comes from splash screen
     * In case of 'true', we always ensure we load and show ads
     */
    val multipleAds: Boolean,
    val minutesBetweenBackgroundAds: Int,
) {

    public companion object {

        /**
         * Example: {"app_open_multiple":true} gives multipleAds true, with the other fields taken
         * from DEFAULT (false, 2, 2, 10).
         */
        public fun parse(json: String): AppOpenRemoteParameters {
            return try {
                val jsonObj = JSONObject(json)
                // Each runCatching isolates one key, so a failure here affects only this field.
                val isEnabledShowOnResume = kotlin.runCatching {
                    jsonObj.getBoolean("enable_show_from_background")
                }.getOrDefault(DEFAULT.isEnabledShowOnResume)
                val showOnSplashAfterSession = kotlin.runCatching {
                    jsonObj.getInt("app_open_splash_session")
                }.getOrDefault(DEFAULT.showOnSplashAfterSession)
                val showOnResumeAfterSession = kotlin.runCatching {
                    jsonObj.getInt("app_open_from_background_session")
                }.getOrDefault(DEFAULT.showOnResumeAfterSession)
                val multipleAds = kotlin.runCatching {
                    jsonObj.getBoolean("app_open_multiple")
                }.getOrDefault(DEFAULT.multipleAds)
                val minutesBetweenBackgroundAds = kotlin.runCatching {
                    jsonObj.getInt("minutes_between_background_ads")
                }.getOrDefault(DEFAULT.minutesBetweenBackgroundAds)

                AppOpenRemoteParameters(
                    isEnabledShowOnResume = isEnabledShowOnResume,
                    showOnSplashAfterSession = showOnSplashAfterSession,
                    showOnResumeAfterSession = showOnResumeAfterSession,
                    multipleAds = multipleAds,
                    minutesBetweenBackgroundAds = minutesBetweenBackgroundAds,
                )
            } catch (e: Throwable) {
                // Reached when the JSONObject constructor rejects the input, such as empty or
                // malformed text.
                DEFAULT
            }
        }

        /**
         * By default, showing on resume is off and only a single ad is allowed, which blocks
         * showing on a return from background after the first shown ad. The 10 minutes is the
         * interval checked in the wrapper's background gating.
         */
        public val DEFAULT: AppOpenRemoteParameters = AppOpenRemoteParameters(
            isEnabledShowOnResume = false,
            showOnSplashAfterSession = 2,
            showOnResumeAfterSession = 2,
            multipleAds = false,
            minutesBetweenBackgroundAds = 10,
        )
    }
}
