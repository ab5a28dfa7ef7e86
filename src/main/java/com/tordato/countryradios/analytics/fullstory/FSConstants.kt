package com.tordato.countryradios.analytics.fullstory

object FSConstants {
    /**
     * Builds the tracked page name by prefixing the tab name with "National - ".
     */
    fun PAGE_HOME_TAB(tabName: String): String = "National - $tabName"
}
