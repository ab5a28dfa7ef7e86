/*
 * Converts throughput settings between ThroughputSettings and a Gson JsonObject. serialize writes
 * the six interface values under fixed keys, and deserialize wraps the incoming object in
 * GlobalThroughputSettings, which reads those same keys back. The reader also accepts a
 * minConsumption key as the shared fallback for both thresholds, but serialize never writes it.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.ThroughputSettings
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class GlobalThroughputSettingsSerializer : ItemSerializer<ThroughputSettings> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ThroughputSettings {
        // Throws ClassCastException if json is not a JSON object. A missing maxEvents key also
        // throws while the object is built, because that field is read eagerly with no has()
        // check.
        return GlobalThroughputSettings(json = json as JsonObject)
    }

    override fun serialize(
        src: ThroughputSettings,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        // Key names differ from the property names: maxInvalidEventsPerSession is written as
        // maxEvents and minTotaDownloadBytes as minTotalDownloadBytes. GlobalThroughputSettings
        // reads exactly these keys.
        return JsonObject().apply {
            addProperty("thresholdDownload", src.thresholdDownloadBytes)
            addProperty("thresholdUpload", src.thresholdUploadBytes)
            addProperty("maxEvents", src.maxInvalidEventsPerSession)
            addProperty("maxSnapshots", src.maxSnapshotsPerSession)
            addProperty("minTotalDownloadBytes", src.minTotaDownloadBytes)
            addProperty("minTotalUploadBytes", src.minTotaUploadBytes)
        }
    }

    class GlobalThroughputSettings(
        json: JsonObject
    ): ThroughputSettings {

        private val minConsumption: Long by lazy {
            if (json.has("minConsumption")) json["minConsumption"].asLong else 0L
        }

        /**
         * Falls back to minConsumption, which itself falls back to 0. For example,
         * {"minConsumption":500,"thresholdUpload":200} yields download 500 and upload 200.
         */
        private val thresholdDownload: Long by lazy {
            if (json.has("thresholdDownload")) json["thresholdDownload"].asLong else minConsumption
        }

        private val thresholdUpload: Long by lazy {
            if (json.has("thresholdUpload")) json["thresholdUpload"].asLong else minConsumption
        }

        private val maxInvalidEvents = json["maxEvents"].asInt

        /**
         * An absent maxSnapshots reads as Int.MAX_VALUE, while absent minimum totals read as 0.
         */
        private val maxSnapshots = if (json.has("maxSnapshots")) {
            json["maxSnapshots"].asInt
        } else {
            Int.MAX_VALUE
        }

        private val minTotalDownloadBytes = if (json.has("minTotalDownloadBytes")) {
            json["minTotalDownloadBytes"].asLong
        } else {
            0L
        }

        private val minTotalUploadBytes = if (json.has("minTotalUploadBytes")) {
            json["minTotalUploadBytes"].asLong
        } else {
            0L
        }

        override val thresholdDownloadBytes: Long
            get() = thresholdDownload
        override val thresholdUploadBytes: Long
            get() = thresholdUpload
        override val maxInvalidEventsPerSession: Int
            get() = maxInvalidEvents
        override val maxSnapshotsPerSession: Int
            get() = maxSnapshots
        override val minTotaDownloadBytes: Long
            get() = minTotalDownloadBytes
        override val minTotaUploadBytes: Long
            get() = minTotalUploadBytes
    }

    companion object {

    }
}
