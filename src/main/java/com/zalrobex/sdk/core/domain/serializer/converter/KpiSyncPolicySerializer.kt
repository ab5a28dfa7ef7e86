/*
 * Maps a KpiSyncPolicy to a flat JSON object of four numbers plus an integer code for the
 * serialization method, and back again. Reading returns a JsonSyncPolicy, which keeps the object
 * and decodes each field lazily on first access, then caches the result.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.weplansdk.KpiSyncPolicy
import com.zalrobex.weplansdk.SerializationMethod
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class KpiSyncPolicySerializer: JsonSerializer<KpiSyncPolicy>, JsonDeserializer<KpiSyncPolicy> {

    companion object {}

    override fun serialize(src: KpiSyncPolicy?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        return src?.let {
            JsonObject().apply {
                addProperty("timeNetwork", it.timeNetwork)
                addProperty("timeWifi", it.timeWifi)
                addProperty("itemLimit", it.itemLimit)
                addProperty("collectionLimit", it.collectionLimit)
                // The serialization method is stored as its integer value and is read back through
                // SerializationMethod.get.
                addProperty("serializationMethod", it.serializationMethod.value)
            }
        }
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): KpiSyncPolicy? {
        return json?.let {
            JsonSyncPolicy(json as JsonObject)
        }
    }

    /**
     * The four numeric keys have no fallback. If one is missing, get returns null and the access
     * throws when that property is first read, not when the object is built.
     */
    class JsonSyncPolicy(json: JsonObject) : KpiSyncPolicy {
        override val timeNetwork: Long by lazy {
            json.get("timeNetwork").asLong
        }

        override val timeWifi: Long by lazy {
            json.get("timeWifi").asLong
        }

        override val itemLimit: Int by lazy {
            json.get("itemLimit").asInt
        }

        override val collectionLimit: Int by lazy {
            json.get("collectionLimit").asInt
        }

        override val serializationMethod: SerializationMethod by lazy {
            // Only this field tolerates a missing key, which defaults to
            // SerializationMethod.Unknown.
            json.get("serializationMethod")?.asInt?.let { SerializationMethod.get(it) } ?: SerializationMethod.Unknown
        }
    }
}
