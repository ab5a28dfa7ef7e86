/*
 * Keeps the app stats settings and a date per kind of stats. saveStatsDates writes all four dates
 * in one call, and each getter reads back its own.
 */
package com.zalrobex.weplansdk

import com.zalrobex.utils.date.WeplanDate

/** The app stats settings and the dates up to which each kind of stats was sent. */
interface AppStatsDateRepository {
    fun getSettings(): AppStatsSettings
    fun saveSettings(settings: AppStatsSettings)
    fun saveStatsDates(dataDaily: WeplanDate, usageDaily: WeplanDate, usageWeekly: WeplanDate, usageMonthly: WeplanDate)
    fun dataDaily(): WeplanDate
    fun usageWeekly(): WeplanDate
    fun usageDaily(): WeplanDate
    fun usageMonthly(): WeplanDate
}
