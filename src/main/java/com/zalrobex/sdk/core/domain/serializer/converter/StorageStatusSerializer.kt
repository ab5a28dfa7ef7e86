/*
 * Converts storage figures (total, free and available) to and from a flat JSON object. serialize
 * writes the three values under keys of the same name, and deserialize wraps the object in
 * JsonStorageStatus. JsonStorageStatus reads each key once at construction and falls back to the
 * matching StorageStatus.Default value for any missing key.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.StorageStatus
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

internal class StorageStatusSerializer : ItemSerializer<StorageStatus> {

    override fun serialize(
        src: StorageStatus?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        return src?.run {
            JsonObject().apply {
                addProperty("total", total)
                addProperty("free", free)
                addProperty("available", available)
            }
        }
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): StorageStatus? {
        // A null element returns null, and a non-object element fails the cast.
        return json?.run { JsonStorageStatus(json as JsonObject) }
    }

    class JsonStorageStatus(json: JsonObject) : StorageStatus {
        private val totalValue: Long = json.get("total")?.asLong ?: StorageStatus.Default.total
        private val freeValue: Long = json.get("free")?.asLong ?: StorageStatus.Default.free
        private val availableValue: Long = json.get("available")?.asLong ?: StorageStatus.Default.available

        /**
         * StorageStatus exposes its values through getter methods, so these overrides return the
         * fields cached at construction.
         */
        override fun getAvailable(): Long = availableValue
        override fun getTotal(): Long = totalValue
        override fun getFree(): Long = freeValue
    }

}
