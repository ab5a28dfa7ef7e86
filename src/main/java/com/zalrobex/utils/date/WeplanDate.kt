/*
 * A value type for a moment in time. Arithmetic returns new instances that keep the original
 * timezone id, comparisons look only at millis, and equality also requires the same timezone id.
 */
package com.zalrobex.utils.date

import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * An instant in epoch milliseconds with the id of the time zone it was taken in.
 */
class WeplanDate @JvmOverloads constructor(val millis: Long, val timezone: String = TimeZone.getDefault().id) {

    /** The same instant in the device's current time zone. */
    fun toLocalDate(): WeplanDate = WeplanDate(millis, TimeZone.getDefault().id)

    fun plusMillis(value: Long): WeplanDate = WeplanDate(millis + value, timezone)
    /**
     * Converts units with TimeUnit before adding; for example, plusMinutes(2) adds 120000 ms.
     */
    fun plusMinutes(value: Int): WeplanDate = plusMillis(TimeUnit.MINUTES.toMillis(value.toLong()))
    fun plusHours(value: Int): WeplanDate = plusMillis(TimeUnit.HOURS.toMillis(value.toLong()))
    fun plusDays(value: Int): WeplanDate = plusMillis(TimeUnit.DAYS.toMillis(value.toLong()))

    fun isBefore(other: WeplanDate): Boolean = millis < other.millis
    fun isAfter(other: WeplanDate): Boolean = millis > other.millis
    fun isBeforeNow(): Boolean = millis < WeplanDateUtils.nowMillis()
    fun isAfterNow(): Boolean = millis > WeplanDateUtils.nowMillis()

    /**
     * Two dates at the same instant in different zones are not equal, yet isBefore and isAfter
     * both return false for them.
     */
    override fun equals(other: Any?): Boolean = other is WeplanDate && other.millis == millis && other.timezone == timezone
    override fun hashCode(): Int = millis.hashCode() * 31 + timezone.hashCode()
    override fun toString(): String = "WeplanDate($millis, $timezone)"
}
