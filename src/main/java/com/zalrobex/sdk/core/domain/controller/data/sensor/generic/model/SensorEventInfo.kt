/*
 * Describes one sensor reading: its sensor, accuracy, date, timestamp and values. The companion
 * turns lists of readings into JSON and back through a serializer built on first use.
 */
package com.zalrobex.sdk.core.domain.controller.data.sensor.generic.model

import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.CellSerializer
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.SensorInfo
import com.google.gson.reflect.TypeToken
import java.util.Collections

interface SensorEventInfo {

    val type: SensorInfo
    val accuracy: Int
    val date: WeplanDate
    val timestamp: Long
    val values: List<Float>

    fun isValid(): Boolean

    companion object {
        private val serializer: CellSerializer<SensorEventInfo> by lazy { GsonFactory.createSerializer(SensorEventInfo::class.java) }
        private val listTypeToken = object : TypeToken<List<SensorEventInfo>>() {}

        /**
         * A null string gives an empty list; otherwise the list token tells the serializer the
         * element type.
         */
        fun fromJson(json: String?): List<SensorEventInfo> {
            return json?.let { serializer.deserializeList(it, listTypeToken) } ?: Collections.emptyList()
        }

        /**
         * Uses the same token as `fromJson`, so its output reads back through it.
         */
        fun toJson(deviceList: List<SensorEventInfo>): String {
            return serializer.serializeList(deviceList, listTypeToken)
        }
    }
}
