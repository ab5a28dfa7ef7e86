/*
 * A read-only record of one video playback measurement. estimatedBitrate is its only derived
 * value, computed from loadBytes and loadMillis on each read.
 */
package com.zalrobex.weplansdk

import com.zalrobex.utils.date.WeplanDate

/** One video playback analysis: its dates, durations (ms), buffering, bytes and how it ended. */
interface VideoAnalysisItem {
    val videoInfo: VideoInfoItem
    val datePlay: WeplanDate
    val dateReady: WeplanDate
    val dateEnd: WeplanDate
    val setupMillis: Long
    val videoStartMillis: Long
    val bufferingMillis: Long
    val bufferingCounter: Int
    val playingMillis: Long
    val loadBytes: Long
    /**
     * Example for estimatedBitrate: 1,000,000 bytes over 2,000 ms gives 1,000,000 × 8,000 / 2,000
     * = 4,000,000 bits per second. The factor 8,000 turns bytes per ms into bits per second.
     */
    val loadMillis: Long
    val bufferEndMillis: Long
    val droppedFrames: Int
    val endReason: VideoEndReason

    /** Bits per second over the loading time; 0 when nothing was timed. */
    val estimatedBitrate: Float
        get() = if (loadMillis > 0) loadBytes * 8_000f / loadMillis else 0f

    /**
     * Every field is zero or empty and endReason is Unknown; with loadMillis at 0,
     * estimatedBitrate is 0.
     */
    object Default : VideoAnalysisItem {
        override val videoInfo: VideoInfoItem = VideoInfoItem.Default
        override val datePlay: WeplanDate = WeplanDate(0L)
        override val dateReady: WeplanDate = WeplanDate(0L)
        override val dateEnd: WeplanDate = WeplanDate(0L)
        override val setupMillis: Long = 0L
        override val videoStartMillis: Long = 0L
        override val bufferingMillis: Long = 0L
        override val bufferingCounter: Int = 0
        override val playingMillis: Long = 0L
        override val loadBytes: Long = 0L
        override val loadMillis: Long = 0L
        override val bufferEndMillis: Long = 0L
        override val droppedFrames: Int = 0
        override val endReason: VideoEndReason = VideoEndReason.Unknown
    }
}
