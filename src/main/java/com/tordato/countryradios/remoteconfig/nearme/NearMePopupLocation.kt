/*
 * Holds the places the permission popup can be configured for, and maps each one to the analytics
 * test branch with the same meaning. The constant names must match the remote strings exactly,
 * because the parser reads them with valueOf.
 */
package com.tordato.countryradios.remoteconfig.nearme

import com.garlano.ituner.analytics2.AnalyticsManager2.LocationPermissionTestBranch

/** Where the app may ask for the location permission (remote SHOW_LOCATION_POPUP_SETTINGS). */
enum class NearMePopupLocation { DO_NOT_SHOW, SHOW_AT_MAIN_ACTIVITY, SHOW_AT_TAB_NEAR_ME, AFTER_PLAY }

/** The analytics branch the permission result is reported under. */
fun NearMePopupLocation.toAnalytics(): LocationPermissionTestBranch = when (this) {
    // The when lists every constant and has no else, so adding a new place fails to compile until
    // it is mapped here.
    NearMePopupLocation.DO_NOT_SHOW -> LocationPermissionTestBranch.NO_POPUP
    NearMePopupLocation.SHOW_AT_MAIN_ACTIVITY -> LocationPermissionTestBranch.POPUP_AT_MAIN_ACTIVITY
    NearMePopupLocation.SHOW_AT_TAB_NEAR_ME -> LocationPermissionTestBranch.POPUP_INSIDE_NEAR_ME
    NearMePopupLocation.AFTER_PLAY -> LocationPermissionTestBranch.AFTER_PLAY
}
