/*
 * Forwards each analytics call to every service in the injected list, in list order, turning app
 * activity into either user properties or named events. Consent flags go through
 * setUserAnalyticsConsent. GDPR state, listing type, lifetime value, first-session data, location
 * permission and alarm time become setUserProperty calls. Clicks, views, playback results, ads,
 * notifications, permission outcomes and consent popup choices become logEvent calls, most with a
 * null bundle and a few with a small Bundle. The class keeps no state apart from the service list,
 * so its methods may be called in any order, and an empty list leaves nothing but the debug
 * logging. Several methods normalize input before sending: alarm minutes are bucketed,
 * notification positions are coerced and tab names are capped in length.
 */
package com.garlano.ituner.analytics2

import android.os.Bundle
import androidx.core.os.bundleOf
import com.garlano.coreprovider.analytics.AnalyticsService
import java.util.Locale
import timber.log.Timber

/**
 * Every method loops over the same services list, so each service sees the same sequence of calls.
 * Where a Bundle is built, that single instance is passed to every service rather than a copy per
 * service.
 */
class AnalyticsManager2Impl(private val services: List<AnalyticsService>) : AnalyticsManager2 {

    override fun setUserAnalyticsConsent(
        analyticsStorageAccepted: Boolean,
        adStorageAccepted: Boolean,
        adUserDataAccepted: Boolean,
        adPersonalizationAccepted: Boolean
    ) {
        // The four consent flags are passed through unchanged and in the same order, with no debug
        // log for this call.
        services.forEach {
            it.setUserAnalyticsConsent(
                analyticsStorageAccepted,
                adStorageAccepted,
                adUserDataAccepted,
                adPersonalizationAccepted
            )
        }
    }

    override fun setGdprAllowPersonalizedAds(userState: AnalyticsManager2.GdprUserState) {
        Timber.d("setGdprAllowPersonalizedAds => $userState")
        // Each constant is mapped to an explicit string, so renaming a GdprUserState constant does
        // not change the value sent. Because the when is exhaustive, adding a constant will not
        // compile until it is given a string here.
        val stringState =
            when (userState) {
                AnalyticsManager2.GdprUserState.UNKNOWN -> "UNKNOWN"
                AnalyticsManager2.GdprUserState.OUTSIDE_GDPR -> "OUTSIDE_GDPR"
                AnalyticsManager2.GdprUserState.CONSENTED -> "CONSENTED"
                AnalyticsManager2.GdprUserState.REJECTED -> "REJECTED"
            }
        // The result is stored as the GDPR_POPUP_RESULT user property. A later call replaces the
        // string passed for it.
        services.forEach { it.setUserProperty("GDPR_POPUP_RESULT", stringState) }
    }

    override fun setCurrentListingType(useGrid: Boolean) {
        // true maps to "GRID" and false to "LIST", stored under RADIOS_LISTING_TYPE.
        val listingTypeValue = if (useGrid) "GRID" else "LIST"
        services.forEach { it.setUserProperty("RADIOS_LISTING_TYPE", listingTypeValue) }
    }

    override fun setUserLtv(microsUSD: Long) {
        // The Long is sent as its decimal string, e.g. 1500000 becomes "1500000", with no scaling
        // or formatting.
        services.forEach { it.setUserProperty("USER_LTV", microsUSD.toString()) }
    }

    override fun setFirstSessionTimestamp(timestampSeconds: Long) {
        // The seconds value is sent as a plain decimal string under FIRST_SESSION_TIMESTAMP.
        services.forEach { it.setUserProperty("FIRST_SESSION_TIMESTAMP", timestampSeconds.toString()) }
    }

    override fun setFirstSessionVersionName(versionName: String) {
        services.forEach { it.setUserProperty("FIRST_SESSION_VERSION", versionName) }
    }

    override fun setCurrentLocationPermission(value: String) {
        // An empty string returns early, so services are never given a blank CURRENT_LOCATION
        // value.
        if (value.isEmpty()) return
        services.forEach { it.setUserProperty("CURRENT_LOCATION", value) }
    }

    @Suppress("MagicNumber")
    override fun setUserAlarmTime(isEnabled: Boolean, timeInMinutes: Int) {
        // 0..1439 covers every minute of a day (24 × 60 − 1 = 1439). Negative or larger values
        // return without sending anything.
        if (timeInMinutes !in 0..1439) return
        // The enabled flag picks the property key rather than the value. Enabled and disabled
        // alarms therefore land in two separate properties, and a call does not touch the other
        // key.
        val alarmEnableStateKey = if (isEnabled) "ALARM_TIME_ENABLED" else "ALARM_TIME_DISABLED"
        val alarmHour = timeInMinutes / 60
        // The minutes are rounded down to the start of their ten-minute group. For example, 457
        // gives hour 7 and 457 % 60 = 37, which becomes 3 and then 30. Since the group is at most
        // 50, adding 9 never goes past 59.
        val minutesGroup = ((timeInMinutes % 60) / 10) * 10
        // Locale.ROOT keeps the digits ASCII whatever the device locale. 457 yields "07:30-07:39"
        // and 1439 yields "23:50-23:59".
        val minutesRangeString =
            "${String.format(Locale.ROOT, "%02d:%02d", alarmHour, minutesGroup)}-" +
                String.format(Locale.ROOT, "%02d:%02d", alarmHour, minutesGroup + 9)

        services.forEach { it.setUserProperty(alarmEnableStateKey, minutesRangeString) }
    }

    override fun clickedStations() {
        Timber.d("clickedStations()")
        // Like most event methods below, this writes a debug log and then sends a fixed event name
        // with a null bundle to each service.
        services.forEach { it.logEvent("V2_CLICKED_STATIONS", null) }
    }

    override fun clickedFavorites() {
        Timber.d("clickedFavorites()")
        services.forEach { it.logEvent("V2_CLICKED_FAVORITES", null) }
    }

    override fun clickedNationals() {
        Timber.d("clickedNationals()")
        services.forEach { it.logEvent("V2_CLICKED_NATIONALS", null) }
    }

    override fun clickedRegionals() {
        Timber.d("clickedRegionals()")
        services.forEach { it.logEvent("V2_CLICKED_REGIONALS", null) }
    }

    override fun clickedPodcasts() {
        Timber.d("clickedPodcasts()")
        services.forEach { it.logEvent("V2_CLICKED_PODCASTS", null) }
    }

    override fun clickedSettings() {
        Timber.d("clickedSettings()")
        services.forEach { it.logEvent("V2_CLICKED_SETTINGS", null) }
    }

    override fun clickedHome() {
        Timber.d("clickedHome()")
        services.forEach { it.logEvent("V2_CLICKED_HOME", null) }
    }

    override fun clickedHomeTab(tabName: CharSequence) {
        // The tab name is cut to at most 100 characters before it is logged or bundled.
        val trimmedTabName = tabName.trimEventValueParameter()
        Timber.d("clickedNationalsTab() => $trimmedTabName")
        val bundle = Bundle().also {
            // The value is stored as a CharSequence under TAB_NAME, and one Bundle is shared by
            // all services.
            it.putCharSequence("TAB_NAME", trimmedTabName)
        }
        services.forEach { it.logEvent("V2_CLICKED_HOME_TAB", bundle) }
    }

    override fun clickedRegionList() {
        Timber.d("clickedRegionList()")
        services.forEach { it.logEvent("V2_CLICKED_REGION_LIST", null) }
    }

    override fun viewedRegionList() {
        Timber.d("viewedRegionList()")
        services.forEach { it.logEvent("V2_VIEWED_REGION_LIST", null) }
    }

    override fun viewedRegionDetail() {
        Timber.d("viewedRegionDetail()")
        services.forEach { it.logEvent("V2_VIEWED_REGION_DETAIL", null) }
    }

    override fun listenedOver5Hours() {
        Timber.d("listenedOver5Hours()")
        services.forEach { it.logEvent("V2_LISTENED_OVER_5_HOURS", null) }
    }

    override fun listenedOver10Hours() {
        Timber.d("listenedOver10Hours()")
        services.forEach { it.logEvent("V2_LISTENED_OVER_10_HOURS", null) }
    }

    override fun stationPlayed(stationId: Long) {
        Timber.d("stationPlayed()")
        val bundle = Bundle().also {
            // The Long id is stored as a string under STATION_ID rather than as a number.
            it.putString("STATION_ID", stationId.toString())
        }
        services.forEach { it.logEvent("PLAYED_STATION", bundle) }
    }

    override fun radioPlayStartSuccess() {
        Timber.d("radioPlayStartSuccess()")
        services.forEach { it.logEvent("V3_RADIO_PLAY_SUCCESS", null) }
    }

    override fun radioPlayStartFailed(stationId: Long, hasInternet: Boolean) {
        Timber.d("radioPlayStartFailed()")
        // HAS_INTERNET is sent as the string "true" or "false". stationId is not put in the
        // bundle.
        val bundle = bundleOf(
            "HAS_INTERNET" to hasInternet.toString()
        )
        services.forEach { it.logEvent("V3_RADIO_PLAY_FAILED", bundle) }
    }

    override fun podcastPlayStartSuccess() {
        Timber.d("podcastPlayStartSuccess()")
        services.forEach { it.logEvent("V3_PODCAST_PLAY_SUCCESS", null) }
    }

    override fun podcastPlayStartFailed(podcastId: Long, hasInternet: Boolean) {
        Timber.d("podcastPlayStartFailed()")
        // Same shape as the radio failure bundle: only the HAS_INTERNET string is sent.
        val bundle = bundleOf(
            "HAS_INTERNET" to hasInternet.toString()
        )
        services.forEach { it.logEvent("V3_PODCAST_PLAY_FAILED", bundle) }
    }

    override fun usedSearch() {
        Timber.d("usedSearch()")
        services.forEach { it.logEvent("V2_USED_SEARCH", null) }
    }

    override fun openedPlayerDetail() {
        Timber.d("openedPlayerDetail()")
        services.forEach { it.logEvent("OPENED_PLAYER_DETAIL", null) }
    }

    override fun changedClockModeSetting(enabled: Boolean) {
        Timber.d("changedClockModeSetting($enabled)")
        // Each state gets its own event name instead of a parameter, so enabling and disabling are
        // counted as separate events.
        val eventName = if (enabled) "CLOCK_MODE_ENABLED" else "CLOCK_MODE_DISABLED"
        services.forEach { it.logEvent(eventName, null) }
    }

    override fun addedToFavorites() {
        Timber.d("addedToFavorites()")
        services.forEach { it.logEvent("V2_ADDED_TO_FAVORITES", null) }
    }

    override fun usedAlarm() {
        Timber.d("usedAlarm()")
        services.forEach { it.logEvent("V2_USED_ALARM", null) }
    }

    override fun clickedListingList() {
        Timber.d("clickedListingList()")
        services.forEach { it.logEvent("V2_CLICKED_LISTING_LIST", null) }
    }

    override fun clickedListingGrid() {
        Timber.d("clickedListingGrid()")
        services.forEach { it.logEvent("V2_CLICKED_LISTING_GRID", null) }
    }

    override fun clickedBatteryPreference() {
        Timber.d("clickedBatteryPreference()")
        services.forEach { it.logEvent("V2_BATTERY_PREFERENCE_CLICKED", null) }
    }

    override fun adsSawInterstitial() {
        Timber.d("adsSawInterstitial()")
        services.forEach { it.logEvent("ADS_SAW_INTERSTITIAL", null) }
    }

    override fun adsShowInterstitialFailed() {
        Timber.d("adsShowInterstitialFailed()")
        services.forEach { it.logEvent("ADS_SHOW_INTERSTITIAL_FAILED", null) }
    }

    override fun showSuggestionsNotification() {
        Timber.d("showSuggestionsNotification()")
        services.forEach { it.logEvent("NOTIF_SUGGESTED_SHOW_NOTIFICATION", null) }
    }

    override fun clickedSuggestionsNotificationListen() {
        Timber.d("clickedSuggestionsNotificationListen()")
        services.forEach { it.logEvent("NOTIF_SUGGESTED_LISTEN", null) }
    }

    override fun clickedSuggestionsNotificationPlayable(position: Int) {
        Timber.d("clickedSuggestionsNotificationPlayable()")
        // Positions 1 to 4 keep their number and anything else becomes 0. For example, 3 gives
        // NOTIF_SUGGESTED_PLAY_3, while 0, 5 or −1 all give NOTIF_SUGGESTED_PLAY_0.
        val coercedPosition = if (position in 1..4) position else 0
        services.forEach { it.logEvent("NOTIF_SUGGESTED_PLAY_$coercedPosition", null) }
    }

    override fun permissionLocationGranted(branch: AnalyticsManager2.LocationPermissionTestBranch) {
        // The event name is the prefix plus a suffix per branch, e.g. POPUP_INSIDE_NEAR_ME gives
        // LOCATION_GRANTED_POPUP_NEAR_ME. Some suffixes differ from the constant names, so they
        // must not be built from enum names.
        val locationBranchEvent = "LOCATION_GRANTED_" + when (branch) {
            AnalyticsManager2.LocationPermissionTestBranch.NO_POPUP -> "NO_POPUP"
            AnalyticsManager2.LocationPermissionTestBranch.POPUP_AT_MAIN_ACTIVITY -> "POPUP_MAIN_ACTIVITY"
            AnalyticsManager2.LocationPermissionTestBranch.POPUP_INSIDE_NEAR_ME -> "POPUP_NEAR_ME"
            AnalyticsManager2.LocationPermissionTestBranch.AFTER_PLAY -> "AFTER_PLAY"
        }
        services.forEach { it.logEvent(locationBranchEvent, null) }
    }

    override fun permissionLocationRejected(branch: AnalyticsManager2.LocationPermissionTestBranch) {
        // This uses the same branch suffixes as the granted case with a REJECTED prefix. Both when
        // blocks must be changed together to keep the names paired.
        val locationBranchEvent = "LOCATION_REJECTED_" + when (branch) {
            AnalyticsManager2.LocationPermissionTestBranch.NO_POPUP -> "NO_POPUP"
            AnalyticsManager2.LocationPermissionTestBranch.POPUP_AT_MAIN_ACTIVITY -> "POPUP_MAIN_ACTIVITY"
            AnalyticsManager2.LocationPermissionTestBranch.POPUP_INSIDE_NEAR_ME -> "POPUP_NEAR_ME"
            AnalyticsManager2.LocationPermissionTestBranch.AFTER_PLAY -> "AFTER_PLAY"
        }
        services.forEach { it.logEvent(locationBranchEvent, null) }
    }

    override fun fetchedRemoteConfigParams() {
        Timber.d("fetchedRemoteConfigParams()")
        services.forEach { it.logEvent("FETCHED_REMOTE_CONFIG_DATA", null) }
    }

    override fun firstSessionFirstClickInTopStations() {
        Timber.d("firstSessionFirstClickInTopStations()")
        services.forEach { it.logEvent("FIRST_CLICK_PLAY_ITEM", null) }
    }

    override fun firstSessionFirstClickInCustomTab() {
        Timber.d("firstSessionFirstClickInCustomTab()")
        services.forEach { it.logEvent("FIRST_CLICK_PLAY_ITEM_CUSTOM_TAB", null) }
    }

    override fun firstSessionFirstClickInPodcasts() {
        Timber.d("firstSessionFirstClickInPodcasts()")
        services.forEach { it.logEvent("FIRST_CLICK_PLAY_ITEM_PODCASTS", null) }
    }

    override fun firstSessionFirstClickInLegacyStations() {
        Timber.d("firstSessionFirstClickInLegacyStations()")
        services.forEach { it.logEvent("FIRST_CLICK_PLAY_ITEM_LEGACY_STATIONS", null) }
    }

    override fun firstSessionFirstClickInRegions() {
        Timber.d("firstSessionFirstClickInLegacyStations()")
        // This sends the LOCALS event name for clicks in regions.
        services.forEach { it.logEvent("FIRST_CLICK_PLAY_ITEM_LOCALS", null) }
    }

    override fun firstSessionFirstClickSearch() {
        Timber.d("firstSessionFirstClickSearch()")
        services.forEach { it.logEvent("FIRST_CLICK_SEARCH", null) }
    }

    /**
     * Sends one or two events. A radio or podcast item click sends FIRST_SESSION_PLAY and then
     * FIRST_SESSION_CLICK; every other kind sends only FIRST_SESSION_CLICK.
     */
    override fun firstSessionAnyClick(where: AnalyticsManager2.FirstSessionClicks) {
        Timber.d("firstSessionAnyClick: $where")

        // Each click kind is mapped to a readable label. HomeTab includes its title as is, without
        // the 100-character cap used for tab names elsewhere.
        val firstSessionClickWhere: String = when (where) {
            is AnalyticsManager2.FirstSessionClicks.StationsList -> "Stations (old UI)"
            is AnalyticsManager2.FirstSessionClicks.HomeOrNationals -> "Home or Nationals"
            is AnalyticsManager2.FirstSessionClicks.Favorites -> "Favorites"
            is AnalyticsManager2.FirstSessionClicks.Preferences -> "Preferences"
            is AnalyticsManager2.FirstSessionClicks.RegionList -> "Region List"
            is AnalyticsManager2.FirstSessionClicks.RegionListDetail -> "Region List Detail"
            is AnalyticsManager2.FirstSessionClicks.PodcastItem -> "Podcast play item"
            is AnalyticsManager2.FirstSessionClicks.RadioItem -> "Radio play item"
            is AnalyticsManager2.FirstSessionClicks.Podcasts -> "Podcasts"
            is AnalyticsManager2.FirstSessionClicks.Search -> "Search"
            is AnalyticsManager2.FirstSessionClicks.HomeTab -> "Home tab: ${where.title}"
        }

        // Only RadioItem and PodcastItem carry a position, so every other kind yields null and
        // skips the play event.
        val playPosition: Int? = when (where) {
            is AnalyticsManager2.FirstSessionClicks.RadioItem -> where.position
            is AnalyticsManager2.FirstSessionClicks.PodcastItem -> where.position
            else -> null
        }

        playPosition?.let {
            Timber.d("firstSession play position: $it")
            // bundleOf stores the position as an Int here, unlike the other methods, which send
            // numbers as strings.
            val playPositionBundle = bundleOf("FIRST_SESSION_PLAY_POSITION" to it)
            services.forEach { serv ->
                serv.logEvent("FIRST_SESSION_PLAY", playPositionBundle)
            }
        }

        // The click-location event is always sent, and always after any play-position event.
        val whereBundle = bundleOf("FIRST_SESSION_CLICK_WHERE" to firstSessionClickWhere)
        services.forEach { serv -> serv.logEvent("FIRST_SESSION_CLICK", whereBundle) }
    }

    /**
     * This starts the group of consent popup events. Each user choice (personalized,
     * non-personalized, limited, unknown) has its own event name and no parameters.
     */
    override fun cmpPopupDisplayed() {
        Timber.d("cmpPopupDisplayed()")
        services.forEach { it.logEvent("CMP_CONSENT_SHOW_POPUP", null) }
    }

    override fun cmpChosePersonalizedAds() {
        Timber.d("cmpChosePersonalizedAds")
        services.forEach { it.logEvent("CMP_ALLOW_PERSONALIZED_ADS", null) }
    }

    override fun cmpChoseNonPersonalizedAds() {
        Timber.d("cmpChoseNonPersonalizedAds")
        services.forEach { it.logEvent("CMP_NON_PERSONALIZED_ADS", null) }
    }

    override fun cmpChoseLimitedAds() {
        Timber.d("cmpChoseLimitedAds")
        services.forEach { it.logEvent("CMP_LIMITED_ADS", null) }
    }

    override fun cmpChoseUnknown() {
        Timber.d("cmpChoseUnknown")
        services.forEach { it.logEvent("CMP_UNKNOWN", null) }
    }

    /**
     * These three events cover the repeated consent popup: shown, accepted and rejected. Their
     * names are kept apart from the first popup's names.
     */
    override fun cmpPopupRepeatedDisplayed() {
        Timber.d("cmpPopupRepeatedDisplayed()")
        services.forEach { it.logEvent("CMP_CONSENT_SHOW_REPOPUP", null) }
    }

    override fun cmpPopupRepeatedAccepted() {
        Timber.d("cmpPopupRepeatedAccepted()")
        services.forEach { it.logEvent("CMP_CONSENT_ACCEPTED_REPOPUP", null) }
    }

    override fun cmpPopupRepeatedRejected() {
        Timber.d("cmpPopupRepeatedRejected()")
        services.forEach { it.logEvent("CMP_CONSENT_REJECTED_REPOPUP", null) }
    }

    // Event parameter values are capped at 100 characters.
    @Suppress("MagicNumber")
    private fun CharSequence.trimEventValueParameter(): CharSequence {
        // Longer values are cut to their first 100 characters. For example, a 130-character name
        // keeps characters 0 to 99, while a name of exactly 100 characters is returned unchanged.
        return if (this.length > 100) {
            this.subSequence(0, 100)
        } else {
            this
        }
    }
}
