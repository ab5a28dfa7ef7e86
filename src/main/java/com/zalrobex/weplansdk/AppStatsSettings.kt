/*
 * Sets how fine app stats are and how many days, weeks and months back they reach.
 */
package com.zalrobex.weplansdk

/** How fine and how far back app stats are collected. */
interface AppStatsSettings {
    fun shouldGetFineGrainData(): Boolean
    fun getDataMaxDays(): Int
    fun getUsageMaxDays(): Int
    fun getUsageMaxWeeks(): Int
    fun getUsageMaxMonths(): Int

    /**
     * Coarse data by default, with 7 days of data, 7 days of daily usage, 4 weeks of weekly usage
     * and 3 months of monthly usage.
     */
    object Default : AppStatsSettings {
        override fun shouldGetFineGrainData(): Boolean = false
        override fun getDataMaxDays(): Int = 7
        override fun getUsageMaxDays(): Int = 7
        override fun getUsageMaxWeeks(): Int = 4
        override fun getUsageMaxMonths(): Int = 3
    }
}
