/*
 * Converts MobilityIntervalSettings to and from a flat JSON object with Gson. serialize copies
 * each of the nine values into a property. deserialize wraps the incoming object in
 * JsonMobilityIntervalSettings, which reads the same keys back when it is built and fills any
 * missing key from MobilityIntervalSettings.Default. Several JSON keys differ from the property
 * names, so the two key lists must be changed together to keep round-trips lossless.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.MobilityIntervalSettings
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext

import java.lang.reflect.Type

class MobilityIntervalSettingsSerializer : ItemSerializer<MobilityIntervalSettings> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): MobilityIntervalSettings? =
        json?.let {
            // The element must be a JSON object; a null element yields null rather than default
            // settings.
            JsonMobilityIntervalSettings(it as JsonObject)
        }

    override fun serialize(
        src: MobilityIntervalSettings?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?,
    ): JsonElement? =
        src?.let {
            JsonObject().apply {
                addProperty("isEnabled", it.isEnabled)
                // Key names here are shortened forms of the property names
                // (minWindowsForMobilityChange is stored as minWindowsMobilityChange), and
                // JsonMobilityIntervalSettings reads exactly these keys back.
                addProperty("minWindowsMobilityChange", it.minWindowsForMobilityChange)
                addProperty("hintMaxTimeCellMinutes", it.hintMaxTimeCellMinutes)
                addProperty("hintNeighboringCellsMin", it.hintNeighboringCellsMin)
                addProperty("hintCellsMinInVehicle", it.hintCellsMinForInVehicle)
                addProperty("hintCellsMaxStill", it.hintCellsMaxForStill)
                addProperty("hintConcentratedCellsMinInVehicle", it.hintConcentratedCellsMinForInVehicle)
                addProperty("triggerLockGpsSpeed", it.triggerLockGpsSpeed)
                addProperty("unlockStillLocationDistance", it.unlockStillLocationDistance)
            }
        }

    /**
     * Each value is read once when the object is built, and a key absent from the object falls
     * back to the matching field of MobilityIntervalSettings.Default, so a partial payload still
     * gives complete settings.
     */
    class JsonMobilityIntervalSettings(json: JsonObject) : MobilityIntervalSettings {

        override val isEnabled: Boolean = json["isEnabled"]?.asBoolean
            ?: MobilityIntervalSettings.Default.isEnabled

        override val minWindowsForMobilityChange: Int = json["minWindowsMobilityChange"]?.asInt
            ?: MobilityIntervalSettings.Default.minWindowsForMobilityChange

        override val hintMaxTimeCellMinutes: Int = json["hintMaxTimeCellMinutes"]?.asInt
            ?: MobilityIntervalSettings.Default.hintMaxTimeCellMinutes

        override val hintNeighboringCellsMin: Int = json["hintNeighboringCellsMin"]?.asInt
            ?: MobilityIntervalSettings.Default.hintNeighboringCellsMin

        override val hintCellsMinForInVehicle: Int = json["hintCellsMinInVehicle"]?.asInt
            ?: MobilityIntervalSettings.Default.hintCellsMinForInVehicle

        override val hintCellsMaxForStill: Int = json["hintCellsMaxStill"]?.asInt
            ?: MobilityIntervalSettings.Default.hintCellsMaxForStill

        override val hintConcentratedCellsMinForInVehicle: Int = json["hintConcentratedCellsMinInVehicle"]?.asInt
            ?: MobilityIntervalSettings.Default.hintConcentratedCellsMinForInVehicle

        /**
         * This is the only floating-point setting; it is read as a double so a fractional speed
         * survives the round-trip.
         */
        override val triggerLockGpsSpeed: Double = json["triggerLockGpsSpeed"]?.asDouble
            ?: MobilityIntervalSettings.Default.triggerLockGpsSpeed

        override val unlockStillLocationDistance: Int = json["unlockStillLocationDistance"]?.asInt
            ?: MobilityIntervalSettings.Default.unlockStillLocationDistance
    }
}
