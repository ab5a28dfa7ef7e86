package com.zalrobex.weplansdk

/** A wifi link's counters and rates, when the device reports them. */
interface WifiPerformance {
    fun getCounters(): WifiPerformanceCounters?
    fun getAverages(): WifiPerformanceAverages?
}
