/*
 * The indoor KPI's sensor acquisition settings, converted to and from JSON through one shared
 * Gson. That Gson registers SensorAcquisitionSettingsSerializer for the whole type hierarchy.
 * Default supplies fixed values and names sensors by SensorType's string names.
 */
package com.zalrobex.weplansdk

import com.zalrobex.sdk.core.domain.serializer.converter.SensorAcquisitionSettingsSerializer
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/** Which sensors the indoor KPI reads, how long it waits and how long it then stays locked. */
interface SensorAcquisitionSettings {
    val lockTimeInMillis: Long
    val sensorTypeList: List<String>
    val waitTimeInMillis: Long

    /**
     * Passing the interface type, together with the hierarchy adapter, sends any implementation,
     * Default included, through the serializer.
     */
    fun toJsonString(): String = gson.toJson(this, SensorAcquisitionSettings::class.java)

    object Default : SensorAcquisitionSettings {
        override val lockTimeInMillis: Long = 300_000L
        // Stored as the string "android.sensor.accelerometer", not as a SensorType constant.
        // SensorType.fromSensorName maps it back.
        override val sensorTypeList: List<String> = listOf(SensorType.ACCELEROMETER.sensorName)
        override val waitTimeInMillis: Long = 10_000L
    }

    companion object {
        /**
         * Created once on first use and shared by toJsonString and fromJsonString.
         */
        private val gson: Gson by lazy {
            GsonBuilder().registerTypeHierarchyAdapter(SensorAcquisitionSettings::class.java, SensorAcquisitionSettingsSerializer()).create()
        }

        /**
         * The result may be null, since Gson returns null for an empty string. Malformed JSON
         * throws instead.
         */
        fun fromJsonString(json: String): SensorAcquisitionSettings? = gson.fromJson(json, SensorAcquisitionSettings::class.java)
    }
}
