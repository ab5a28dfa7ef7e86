/*
 * Supplies the current time as a WeplanDate, in the device's current zone by default. nowMillis
 * reads the system clock directly whether or not init ran.
 */
package com.zalrobex.utils.date

import android.content.Context

/**
 * The SDK's clock. init takes the context the SDK starts with; the clock is the device's.
 */
object WeplanDateUtils {

    @Volatile
    private var initialized = false

    fun init(context: Context) {
        initialized = true
    }

    fun nowMillis(): Long = System.currentTimeMillis()

    fun now(local: Boolean = true): WeplanDate = WeplanDate(nowMillis()).let { if (local) it.toLocalDate() else it }
}
