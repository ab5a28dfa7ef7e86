package com.zalrobex.weplansdk

/** Wifi packet counters. */
interface WifiPerformanceCounters {
    val rxSuccess: Long
    val txSuccess: Long
    val txBad: Long
    val txRetries: Long
}
