/*
 * Adds start and end dates and a sampling interval to the generic ThroughputSessionStats figures.
 */
package com.zalrobex.weplansdk

import com.zalrobex.utils.date.WeplanDate

/** A speed test stream's session stats with its time span and sampling interval. */
interface SpeedTestStreamStats : ThroughputSessionStats {
    val startDate: WeplanDate
    val endDate: WeplanDate
    val samplingMillis: Long

    /**
     * An empty session: both dates at epoch millis 0, every figure 0 and sampling at 100 ms. Its
     * JSON comes from the shared ThroughputSessionStats serializer.
     */
    object Default : SpeedTestStreamStats {
        override val startDate: WeplanDate = WeplanDate(0L)
        override val endDate: WeplanDate = WeplanDate(0L)
        override val samplingMillis: Long = 100L
        override fun getSum(): Long = 0L
        override fun getAvg(): Double = 0.0
        override fun getMin(): Long = 0L
        override fun getMax(): Long = 0L
        override fun getSdev(): Double = 0.0
        override fun getMedian(): Double = 0.0
        override fun getCount(): Int = 0
        override fun toJsonString(): String = ThroughputSessionStats.ThroughputSessionStatsJson.toJson(this)
    }
}
