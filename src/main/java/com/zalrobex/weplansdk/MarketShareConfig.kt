/*
 * Filters for the market share KPI: app states, install types, the day span, and whether app names
 * are sent.
 */
package com.zalrobex.weplansdk

/** Which apps the market share KPI reports, and how far back. */
interface MarketShareConfig {
    fun getAppStates(): List<AppState>
    fun getSendAppName(): Boolean
    fun getMaxDays(): Int
    fun getInstallTypes(): List<App.InstallType>
}
