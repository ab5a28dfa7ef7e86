/*
 * Builds version 1 layout UUID strings from a date's millis and SecureRandom bits.
 */
package com.zalrobex.weplansdk

import com.zalrobex.utils.date.WeplanDate
import java.security.SecureRandom
import java.util.UUID

/** Makes record ids: time-based (version 1 layout) UUIDs whose time is the record's date. */
object UuidFactory {
    // 100 ns intervals from 1582-10-15 (the UUID epoch) to 1970-01-01
    private const val UUID_EPOCH_OFFSET = 0x01B21DD213814000L
    private val random = SecureRandom()

    fun generate(date: WeplanDate): String {
        // Multiplying milliseconds by 10,000 gives 100 ns units; for example, millis 1 becomes
        // 10,000 plus the offset.
        val time = date.millis * 10_000 + UUID_EPOCH_OFFSET
        val timeLow = time and 0xFFFFFFFFL
        val timeMid = (time ushr 32) and 0xFFFFL
        val timeHigh = (time ushr 48) and 0x0FFFL
        val msb = (timeLow shl 32) or (timeMid shl 16) or 0x1000L or timeHigh
        // The top two bits are forced to 10 for the standard variant, and 62 random bits remain,
        // so ids for the same millisecond still differ.
        val lsb = (random.nextLong() and 0x3FFFFFFFFFFFFFFFL) or Long.MIN_VALUE
        return UUID(msb, lsb).toString()
    }
}
