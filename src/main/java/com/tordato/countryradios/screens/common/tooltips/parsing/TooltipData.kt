/*
 * Describes one tooltip entry and derives the preference key it is stored under. preferenceName
 * switches over the sealed ScreenType, and for a home tab it uses the first non-null of key, name
 * and position as the key suffix.
 */
package com.tordato.countryradios.screens.common.tooltips.parsing

data class TooltipData(
    val enabled: Boolean,
    val message: String,
    val showOnSessionNumber: Int,
    val screenType: ScreenType
) {
    /**
     * Preference key used to remember this tooltip. The key depends only on the screen type, so
     * tooltips are tracked "per screen". An [Unknown] screen type yields an empty name.
     */
    val preferenceName: String
        get() =
            when (screenType) {
                Unknown -> ""
                else -> {
                    // Example: HighlightHomeTab.tabName("Rock") gives
                    // "pref_key_tooltip_home_name_Rock", and HighlightMenuFavorites gives
                    // "pref_key_tooltip_favorites".
                    val path =
                        when (screenType) {
                            is HighlightHomeTab ->
                                when {
                                    // Order matters here: a tab that carries both a key and a name
                                    // is keyed by the key alone.
                                    screenType.tabKey != null -> "home_key_${screenType.tabKey}"
                                    screenType.tabName != null -> "home_name_${screenType.tabName}"
                                    screenType.tabPosition != null -> "home_pos_${screenType.tabPosition}"
                                    else -> "home"
                                }
                            HighlightMenuPodcasts -> "podcasts"
                            HighlightMenuFavorites -> "favorites"
                            HighlightPreferences -> "preferences"
                            // Already handled by the outer branch, but needed so this when covers
                            // every ScreenType.
                            Unknown -> ""
                        }
                    "pref_key_tooltip_$path"
                }
            }

    sealed interface ScreenType

    object Unknown : ScreenType
    object HighlightPreferences : ScreenType
    data class HighlightHomeTab(
        val tabKey: String?,
        val tabName: String?,
        val tabPosition: Int?
    ) : ScreenType {
        /**
         * Each factory sets exactly one of the three fields and leaves the other two null.
         */
        companion object {
            fun tabKey(tabKey: String) = HighlightHomeTab(tabKey, null, null)
            fun tabName(tabName: String) = HighlightHomeTab(null, tabName, null)
            fun tabPosition(tabPosition: Int) = HighlightHomeTab(null, null, tabPosition)
        }
    }
    object HighlightMenuPodcasts : ScreenType
    object HighlightMenuFavorites : ScreenType
}
