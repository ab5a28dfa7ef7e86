/*
 * Uses the same base fragment as the home tab and differs only in its two overrides: user tabs are
 * filtered out, and the tab name is "nationals".
 */
package com.tordato.countryradios.screens.nationals

import com.tordato.countryradios.screens.home.HomeAbstractFragment

/**
 * The nationals tab (regionals bottom menu): the server's tabs without favourites and recents, which
 * have their own bottom tab there.
 */
class NationalsTabsFragment : HomeAbstractFragment() {
    override val filterUserEntityTabs: Boolean = true
    override val crashlyticsTabName: String = "nationals"
}
