/*
 * Converts a speed-test stream error to and from a flat JSON object with three numeric keys.
 * serialize copies snapshotMillis, snapshotBytes and progress off the source, and deserialize
 * wraps the object in JsonStreamError. JsonStreamError reads each key once at construction and
 * falls back to zero for any key that is missing.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.SpeedTestStreamError
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

internal class SpeedTestStreamErrorSerializer : ItemSerializer<SpeedTestStreamError> {

    override fun serialize(
        src: SpeedTestStreamError?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        return src?.let {
            JsonObject().apply {
                addProperty("snapshotMillis", it.snapshotMillis)
                addProperty("snapshotBytes", it.snapshotBytes)
                addProperty("progress", it.progress)
            }
        }
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): SpeedTestStreamError? {
        // A null element yields null, and a non-object element fails the cast with
        // ClassCastException.
        return json?.run { JsonStreamError(json as JsonObject) }
    }

    class JsonStreamError(json: JsonObject) : SpeedTestStreamError {
        override val snapshotMillis: Long = json.get("snapshotMillis")?.asLong ?: 0L
        override val snapshotBytes: Long = json.get("snapshotBytes")?.asLong ?: 0L
        override val progress: Double = json.get("progress")?.asDouble ?: 0.0
    }

}
