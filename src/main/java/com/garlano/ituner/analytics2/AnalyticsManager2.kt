package com.garlano.ituner.analytics2

/**
 * Manager that will send analytics data to the associated providers.
 */
interface AnalyticsManager2 {

    /**
     * UNKNOWN covers users whose consent state has not been resolved yet, as opposed to users
     * known to be outside GDPR.
     */
    enum class GdprUserState {
        UNKNOWN,
        OUTSIDE_GDPR,
        CONSENTED,
        REJECTED
    }

    enum class LocationPermissionTestBranch {
        NO_POPUP,
        POPUP_AT_MAIN_ACTIVITY,
        POPUP_INSIDE_NEAR_ME,
        AFTER_PLAY
    }

    /*
        Section 1

        Analytics events related to GDPR compliance
     */
    fun setGdprAllowPersonalizedAds(userState: GdprUserState)

    fun setCurrentLocationPermission(value: String)

    // Choices of the user in the consent popup.
    fun cmpPopupDisplayed()
    fun cmpChosePersonalizedAds()
    fun cmpChoseNonPersonalizedAds()
    fun cmpChoseLimitedAds()
    fun cmpChoseUnknown()

    // When the repeated CMP is shown.
    fun cmpPopupRepeatedDisplayed()

    // When the repeated CMP is shown, if the user accepted to activate again the ads personalization
    fun cmpPopupRepeatedAccepted()

    // When the repeated CMP is shown, if the user rejected to activate again the ads personalization
    fun cmpPopupRepeatedRejected()

    /*
        Section 2

        Analytics events sent according to specification
     */
    fun setFirstSessionVersionName(versionName: String)

    /**
     * Seconds, not milliseconds, as the parameter name states.
     */
    fun setFirstSessionTimestamp(timestampSeconds: Long)

    /**
     * Sealed, so every click target of the first session is one of these cases and a `when` over
     * them can be exhaustive.
     */
    sealed interface FirstSessionClicks {
        object HomeOrNationals : FirstSessionClicks
        // The title of the tapped home tab, passed as shown.
        data class HomeTab(val title: String) : FirstSessionClicks
        object StationsList : FirstSessionClicks
        // Position of the tapped item within its list.
        data class RadioItem(val position: Int) : FirstSessionClicks
        object Podcasts : FirstSessionClicks
        data class PodcastItem(val position: Int) : FirstSessionClicks
        object Favorites : FirstSessionClicks
        object Preferences : FirstSessionClicks
        object RegionList : FirstSessionClicks
        object RegionListDetail : FirstSessionClicks
        object Search : FirstSessionClicks
    }

    // Clicks made during the first session, used to track the different funnels.
    fun firstSessionAnyClick(where: FirstSessionClicks)
    fun firstSessionFirstClickInRegions()
    fun firstSessionFirstClickInCustomTab()
    fun firstSessionFirstClickInLegacyStations()
    fun firstSessionFirstClickInTopStations()
    fun firstSessionFirstClickInPodcasts()
    fun firstSessionFirstClickSearch()

    // Presses on the battery setting.
    fun clickedBatteryPreference()
    // Alarm state and time, in minutes.
    fun setUserAlarmTime(isEnabled: Boolean, timeInMinutes: Int)
    fun changedClockModeSetting(enabled: Boolean)
    // Used the search in the app
    fun usedSearch()
    fun listenedOver5Hours()
    fun listenedOver10Hours()
    fun stationPlayed(stationId: Long)
    // Suggestions notification
    fun showSuggestionsNotification()
    fun clickedSuggestionsNotificationListen()
    /**
     * Position of the tapped playable within the notification.
     */
    fun clickedSuggestionsNotificationPlayable(position: Int)
    fun addedToFavorites()
    // True if the listing is a grid, false if it is a list.
    fun setCurrentListingType(useGrid: Boolean)
    // Tapped on the grid button
    fun clickedListingGrid()
    // Tapped on the list button
    fun clickedListingList()
    fun usedAlarm()
    fun adsSawInterstitial()
    fun adsShowInterstitialFailed()

    // Lifetime value of the user, in micros of USD.
    fun setUserLtv(microsUSD: Long)

    /*
        Section 3

        Analytics events sent for actions that happen in the app.
     */
    fun viewedRegionDetail()
    fun viewedRegionList()

    fun clickedHome()
    fun clickedHomeTab(tabName: CharSequence)
        fun clickedStations()
            fun clickedNationals()
            fun clickedPodcasts()
            fun openedPlayerDetail()
        fun clickedSettings()
        fun clickedFavorites()
        fun clickedRegionals()
        fun clickedRegionList()

    /*
        Section 4

        Analytics events sent for the different players.
     */
        fun radioPlayStartSuccess()
        /**
         * hasInternet tells a failure with no connection apart from one with a connection.
         */
        fun radioPlayStartFailed(stationId: Long, hasInternet: Boolean)
        fun podcastPlayStartSuccess()
        fun podcastPlayStartFailed(podcastId: Long, hasInternet: Boolean)

    /*
        Section 5

        Others
     */
    fun setUserAnalyticsConsent(
        analyticsStorageAccepted: Boolean,
        adStorageAccepted: Boolean,
        adUserDataAccepted: Boolean,
        adPersonalizationAccepted: Boolean
    )

    // Location permission results, tagged with the test branch that asked for it.
    fun permissionLocationRejected(branch: LocationPermissionTestBranch)
    fun permissionLocationGranted(branch: LocationPermissionTestBranch)

    fun fetchedRemoteConfigParams()
}
