/*
 * Converts upload stream statistics, including their list of response headers, to and from JSON.
 * serialize writes each stat under a key that differs from its property name, and the nested Stats
 * class reads the same keys back, with missing numbers defaulting to zero. Header lists go through
 * a private Gson in the companion object, where HeaderSerializer is registered for the
 * ResponseHeader hierarchy, so both directions turn each header into a name/value object.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.stream.upload.UploadStreamStats
import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.ResponseHeader
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

internal class UploadStreamStatSerializer: ItemSerializer<UploadStreamStats> {

    companion object {
        /**
         * Captures the generic List<ResponseHeader> type, which a plain class literal would erase;
         * both serialize and Stats use it.
         */
        private val headerListType = object : TypeToken<List<ResponseHeader>>() {}.type
        private val gson = GsonBuilder()
            .registerTypeHierarchyAdapter(ResponseHeader::class.java, HeaderSerializer())
            .create()
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): UploadStreamStats? {
        return json?.let { Stats(it as JsonObject) }
    }

    override fun serialize(src: UploadStreamStats?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        return src?.let {
            JsonObject().apply {
                addProperty("streamId", it.connectionId)
                // statusCode is stored under chunkId, and below, duration goes under timeMillis
                // and latency under timeToFirstByte; Stats maps them back the same way.
                addProperty("chunkId", it.statusCode)
                addProperty("bytes", it.bytes)
                addProperty("timeMillis", it.duration)
                // The key is written only when latency is non-null, and Stats turns an absent key
                // back into null.
                it.latency?.toLong()?.also { tt ->
                    addProperty("timeToFirstByte", tt)
                }
                add("headers", gson.toJsonTree(it.headers, headerListType))
            }
        }
    }

    class Stats(json: JsonObject): UploadStreamStats {
        override val connectionId: Int = json["streamId"]?.asInt ?: 0
        override val statusCode: Int = json["chunkId"]?.asInt ?: 0
        override val duration: Long = json["timeMillis"]?.asLong ?: 0
        override val bytes: Long = json["bytes"]?.asLong ?: 0
        override val latency: Long? = json["timeToFirstByte"]?.asLong

        override val headers: List<ResponseHeader> =
            gson.fromJson(json.getAsJsonArray("headers"), headerListType)
    }

    class HeaderSerializer: ItemSerializer<ResponseHeader> {
        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ResponseHeader? {
            return json?.let { Header(it as JsonObject) }
        }

        override fun serialize(src: ResponseHeader?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
            return src?.let {
                JsonObject().apply {
                    addProperty("name", it.name)
                    addProperty("value", it.value)
                }
            }
        }

        class Header(json: JsonObject): ResponseHeader {
            /**
             * A missing name or value becomes the fallback given here instead of failing.
             */
            override val name: String = json["name"]?.asString ?: ""
            override val value: String = json["value"]?.asString ?: ""
        }
    }
}
