package com.zalrobex.weplansdk

/** Wifi packet rates. */
interface WifiPerformanceAverages {
    fun getRxSuccessfulAvg(): Double
    fun getTxSuccessfulAvg(): Double
    fun getTxLostAvg(): Double
    fun getTxRetriedAvg(): Double
}
