/*
 * Defines the timing of the interval alarm and the sync alarm.
 */
package com.zalrobex.weplansdk

/** When the SDK's periodic and sync alarms fire. */
interface AlarmSettings {
    val intervalAlarmMinutes: Int
    val intervalAlarmType: AlarmIntervalType
    val syncAlarmFirstDelayMillis: Long
    val syncAlarmDefaultDelayMillis: Long
    val syncAlarmDeadlineMillis: Long

    /**
     * The interval alarm fires every 15 minutes. The first sync comes after 60,000 ms (one minute)
     * and later ones after 3,600,000 ms (one hour), with a 7,200,000 ms (two-hour) deadline.
     */
    object Default : AlarmSettings {
        override val intervalAlarmMinutes: Int = 15
        override val intervalAlarmType: AlarmIntervalType = AlarmIntervalType.Default
        override val syncAlarmFirstDelayMillis: Long = 60_000L
        override val syncAlarmDefaultDelayMillis: Long = 3_600_000L
        override val syncAlarmDeadlineMillis: Long = 7_200_000L
    }
}
