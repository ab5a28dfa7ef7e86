/*
 * Describes a location request and can serialize itself to JSON through Gson. The profile
 * serializer is registered for the whole type hierarchy, so every implementation goes through it.
 * Default supplies fallback values.
 */
package com.zalrobex.utils.location.domain.model

import com.zalrobex.sdk.core.domain.serializer.converter.ProfileLocationSettingsSerializer
import com.google.gson.GsonBuilder

/** How locations are requested: priority, intervals, how many and for how long, and their maximum age. */
interface WeplanLocationSettings {
    val priority: LocationPriority
    val intervalInMillis: Long
    val minIntervalInMillis: Long
    val maxIntervalInMillis: Long
    val expirationDurationInMillis: Long
    val maxEvents: Int
    val maxElapsedTime: Long

    fun toJsonString(): String = GsonBuilder()
        .registerTypeHierarchyAdapter(WeplanLocationSettings::class.java, ProfileLocationSettingsSerializer.ProfileLocationSerializer())
        .create()
        .toJson(this, WeplanLocationSettings::class.java)

    /** Request priority; stored as value. */
    enum class LocationPriority(val value: Int) {
        NoPower(0),
        LowPower(1),
        BalancedPowerAccuracy(2),
        HighAccuracy(3);

        companion object {
            /**
             * Unknown values fall back to BalancedPowerAccuracy; for example, get(7) returns it.
             */
            fun get(value: Int): LocationPriority = values().firstOrNull { it.value == value } ?: BalancedPowerAccuracy
        }
    }

    object Default : WeplanLocationSettings {
        override val priority: LocationPriority = LocationPriority.BalancedPowerAccuracy
        override val intervalInMillis: Long = 60_000L
        override val minIntervalInMillis: Long = 30_000L
        override val maxIntervalInMillis: Long = 300_000L
        override val expirationDurationInMillis: Long = 600_000L
        /**
         * Int.MAX_VALUE places no practical limit on the number of events.
         */
        override val maxEvents: Int = Int.MAX_VALUE
        /**
         * Two minutes. WrappedLocation.isValid rejects fixes that are at least this old.
         */
        override val maxElapsedTime: Long = 120_000L
    }
}
