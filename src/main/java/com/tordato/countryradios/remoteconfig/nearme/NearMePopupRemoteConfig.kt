/*
 * Holds the parsed popup settings and decides, for one candidate place, whether to ask for the
 * location permission now. The caller passes the place it is at and the tracker whose
 * sessionsCount is compared.
 */
package com.tordato.countryradios.remoteconfig.nearme

import com.garlano.ituner.usagetracker.AppUsageTrackerModule

/**
 * The one place the location permission is asked ([popupLocation]), once the user has had at least
 * [minSessions] sessions.
 */
data class NearMePopupRemoteConfig(
    val popupLocation: NearMePopupLocation,
    val minSessions: Int
) {
    /**
     * This is checked first in shouldRequestLocationPermission, so even a caller that passes
     * DO_NOT_SHOW as its place gets false.
     */
    val doNotShow: Boolean get() = popupLocation == NearMePopupLocation.DO_NOT_SHOW

    /**
     * With minSessions set to 2, a sessionsCount of 1 gives false and 2 gives true. DEFAULT's
     * value of 0 lets any count pass.
     */
    companion object {
        /** Asked on the near-me tab from the first session. */
        val DEFAULT = NearMePopupRemoteConfig(NearMePopupLocation.SHOW_AT_TAB_NEAR_ME, 0)
    }
}

/** True when [location] is the configured place and enough sessions have passed. */
fun NearMePopupRemoteConfig.shouldRequestLocationPermission(
    location: NearMePopupLocation,
    appUsageTracker: AppUsageTrackerModule
): Boolean = !doNotShow && popupLocation == location && appUsageTracker.sessionsCount >= minSessions
