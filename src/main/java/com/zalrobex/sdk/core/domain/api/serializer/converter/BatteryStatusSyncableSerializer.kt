/*
 * Serializes a battery-status record to JSON by taking the base object from DatableKpiSerializer
 * and adding battery percentage levels, the time spent in each charging state, the granularity and
 * the cell seen in each state. Cell snapshots become nested JSON trees through a companion Gson
 * that is built once, on first use, by GsonFactory from the CellData2 class.
 */
package com.zalrobex.sdk.core.domain.api.serializer.converter

import com.zalrobex.weplansdk.BatteryStatusSyncable
import com.zalrobex.weplansdk.CellData2
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.JsonUtil
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

class BatteryStatusSyncableSerializer: JsonSerializer<BatteryStatusSyncable> {

    companion object {
        /**
         * Uses the default keys, so the base object holds timestamp, timezone and uuid before the
         * battery fields are appended.
         */
        private val kpiSerializer = DatableKpiSerializer()

        /**
         * Kotlin lazy is synchronized by default, so concurrent first calls share a single Gson
         * across all serializer instances.
         */
        private val gson: Gson by lazy {
            GsonFactory.create(listOf(CellData2::class.java))
        }
    }

    /**
     * A null record yields null; for any other record the base serializer returns a JsonObject,
     * which is what makes the cast safe to rely on.
     */
    override fun serialize(src: BatteryStatusSyncable?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
        return src?.let {
            (kpiSerializer.serialize(src, typeOfSrc, context) as JsonObject).apply {
                addProperty("minBattery", it.minBatteryPercentageLevel)
                addProperty("maxBattery", it.maxBatteryPercentageLevel)
                addProperty("batteryStart", it.batteryStartPercentageLevel)
                addProperty("batteryEnd", it.batteryEndPercentageLevel)
                JsonUtil.addProperty(jsonObject = this, "chargingTime", src.chargingTimeInMillis)
                JsonUtil.addProperty(jsonObject = this, "fullTime", src.fullTimeInMillis)
                JsonUtil.addProperty(jsonObject = this, "dischargingTime", src.dischargingTimeInMillis)
                JsonUtil.addProperty(jsonObject = this, "notChargingTime", src.notChargingTimeInMillis)
                addProperty("granularity", it.granularity)

                // Each state's cell is written only when present, so a missing state leaves out
                // its key instead of writing null.
                src.cellCharging?.let {
                    add("cellCharging", gson.toJsonTree(it, CellData2::class.java))
                }

                src.cellFull?.let {
                    add("cellFull", gson.toJsonTree(it, CellData2::class.java))
                }

                src.cellDischarging?.let {
                    add("cellDischarging", gson.toJsonTree(it, CellData2::class.java))
                }

                src.cellNotCharging?.let {
                    add("cellNotCharging", gson.toJsonTree(it, CellData2::class.java))
                }


            }
        }
    }
}
