/*
 * Only sets the two values the base fragment reads: no tab filtering, and the tab name "home".
 */
package com.tordato.countryradios.screens.home

/**
 * The home tab (default bottom menu): every tab the server gives, favourites and recents among them.
 */
class HomeTabsFragment : HomeAbstractFragment() {
    override val filterUserEntityTabs: Boolean = false
    override val crashlyticsTabName: String = "home"
}
