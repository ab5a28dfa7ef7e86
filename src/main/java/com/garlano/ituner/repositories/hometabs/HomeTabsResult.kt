/*
 * Pairs the home tab list with whether it came from the remote, cached or static source.
 */
package com.garlano.ituner.repositories.hometabs

data class HomeTabsResult(
    val tabs: List<HomeTabInfo>,
    val source: Source
) {
    enum class Source {
        REMOTE,
        FALLBACK_CACHED,
        FALLBACK_STATIC
    }
}
