/*
 * Records, for the whole process, which trigger started the running sampling pass, and gives a
 * string form of it.
 */
package com.zalrobex.weplansdk

/** What started the current sampling run. */
enum class SamplingTrigger(private val value: String) {
    Unknown("unknown"),
    JobScheduler("job_scheduler");

    fun toValue(): String = value

    companion object {
        /**
         * Volatile, so a trigger set on one thread is seen by readers on other threads. It starts
         * as Unknown and changes only through setCurrent.
         */
        @Volatile
        var current: SamplingTrigger = Unknown
            private set

        fun setCurrent(trigger: SamplingTrigger) {
            current = trigger
        }
    }
}
