/*
 * Holds timing, retry, distance and enable settings. A secondary constructor takes nullable values
 * and gives each missing one a built-in default, and create() builds an instance where every value
 * is a default.
 */
package de.pellatec.truth

/**
 * maxAgeMillis has no fixed default: when absent it becomes the current time, so two create()
 * results can be unequal. Other defaults are fixed; for example, intervalSettingB is 86400000 ms,
 * which is 24 hours.
 */
data class TimingSettings(
    val intervalSettingA: Long,
    val intervalSettingB: Long,
    val intervalSettingC: Long,
    val intervalSettingD: Long,
    val intervalSettingE: Long,
    val intervalSettingF: Long,
    val intervalSettingG: Long,
    val retryCount: Int,
    val distanceThreshold: Float,
    val timeoutMillis: Long,
    val maxAgeMillis: Long,
    val enabled: Boolean,
    val expiryMillis: Long
) : TrackedEvent {

    // Missing values fall back to the built-in defaults.
    constructor(
        intervalSettingA: Long?,
        intervalSettingB: Long?,
        intervalSettingC: Long?,
        intervalSettingD: Long?,
        intervalSettingE: Long?,
        intervalSettingF: Long?,
        intervalSettingG: Long?,
        retryCount: Int?,
        distanceThreshold: Float?,
        timeoutMillis: Long?,
        maxAgeMillis: Long?,
        enabled: Boolean?,
        expiryMillis: Long?
    ) : this(
        intervalSettingA ?: 43200000L,
        intervalSettingB ?: 86400000L,
        intervalSettingC ?: 7200000L,
        intervalSettingD ?: 21600000L,
        intervalSettingE ?: 42600000L,
        intervalSettingF ?: 180000L,
        intervalSettingG ?: 21900000L,
        retryCount ?: 102,
        distanceThreshold ?: 2000.0F,
        timeoutMillis ?: 10000L,
        maxAgeMillis ?: System.currentTimeMillis(),
        enabled ?: false,
        expiryMillis ?: 30000L
    )

    /**
     * This delegates to Any.toString, so the output is the class name and hash code, not the
     * data-class field listing.
     */
    override fun toString() = super.toString()

    companion object Defaults {
        fun create() = TimingSettings(null, null, null, null, null, null, null, null, null, null, null, null, null)
    }
}
