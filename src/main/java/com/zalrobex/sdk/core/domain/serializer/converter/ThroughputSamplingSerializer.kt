/*
 * Converts a throughput sampling setup (a sample count, a sample interval and a list of connection
 * types) to and from JSON. Connection types are stored as their integer values in a
 * "connectionTypeList" array, and fromValue turns them back into ConnectionType on read. Both
 * directions share the plain Gson and List<Int> type token held in the companion.
 * JsonThroughputSampling parses every field at construction and answers its getters from those
 * values.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.ConnectionType
import com.zalrobex.weplansdk.ThroughputSampling
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

internal class ThroughputSamplingSerializer : ItemSerializer<ThroughputSampling> {

    companion object {
        /**
         * The type token makes Gson write and read the array elements as Int, which the cast in
         * JsonThroughputSampling depends on.
         */
        private val listType: Type = object: TypeToken<List<Int>>() {}.type
        private val gson: Gson by lazy { GsonBuilder().create() }
    }

    override fun serialize(
        src: ThroughputSampling?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        return src?.run {
            JsonObject().apply {
                addProperty("sampleCounter", sampleCounter)
                addProperty("sampleMillis", sampleMillis)
                // For example, two connection types with values 1 and 3 become the array [1,3].
                add("connectionTypeList", gson.toJsonTree(connectionValues.map { it.value }, listType))
            }
        }
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ThroughputSampling? {
        return json?.run { JsonThroughputSampling(json as JsonObject) }
    }

    class JsonThroughputSampling(json: JsonObject) : ThroughputSampling {
        private val sampleCounterValue: Int =
            json["sampleCounter"]?.asInt ?: ThroughputSampling.Default.sampleCounter

        private val sampleMillisValue: Long =
            json["sampleMillis"]?.asLong ?: ThroughputSampling.Default.sampleMillis

        /**
         * A missing array gives the Default connection list. A key that is present but is not an
         * array makes getAsJsonArray throw.
         */
        private val connectionValuesList: List<ConnectionType> =
            json.getAsJsonArray("connectionTypeList")?.let {
                gson.fromJson<Any>(it, listType).let {
                    (it as List<Int>).map { ConnectionType.fromValue(it) }
                }
            } ?: ThroughputSampling.Default.connectionValues

        /**
         * Both methods pass this object to the shared ThroughputSamplingJson helper, so they see
         * only the values parsed at construction.
         */
        override fun toJsonString(): String = ThroughputSampling.ThroughputSamplingJson.toJson(this)
        override fun isValid(connectionType: ConnectionType): Boolean =
            ThroughputSampling.ThroughputSamplingJson.isValid(this, connectionType)

        override fun getSampleCounter(): Int {
            return sampleCounterValue
        }

        override fun getSampleMillis(): Long {
            return sampleMillisValue
        }

        override fun getConnectionValues(): List<ConnectionType> {
            return connectionValuesList
        }
    }

}
