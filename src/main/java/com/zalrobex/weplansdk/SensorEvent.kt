/*
 * A single sensor reading, with the timestamp read through a method. values is a FloatArray, which
 * Kotlin lets callers modify in place.
 */
package com.zalrobex.weplansdk

/** One sensor reading: accuracy, values and the event's timestamp. */
interface SensorEvent {
    val accuracy: Int
    val values: FloatArray

    fun getTimestamp(): Long
}
