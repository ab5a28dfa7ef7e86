/*
 * Serializes download stream statistics into a flat JSON object and rebuilds them through a
 * private implementation. Response headers go through the nested HeaderSerializer, which a
 * companion Gson registers for the whole ResponseHeader hierarchy. The JSON keys differ from the
 * interface property names, and serialize and the JsonDownloadStreamStats getters use the same
 * pairing, so a written object reads back with each property in place. A change to one side must
 * be mirrored on the other. Missing numeric keys read as zero.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.stream.download.DownloadStreamStats
import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.ResponseHeader
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

internal class DownloadStreamStatSerializer : ItemSerializer<DownloadStreamStats> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): DownloadStreamStats? {
        // Null gives null, and any element other than a JSON object makes the cast throw
        // ClassCastException.
        return json?.let { jsonObject ->
            JsonDownloadStreamStats(jsonObject as JsonObject)
        }
    }

    override fun serialize(
        src: DownloadStreamStats?,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement? {
        return src?.let {
            JsonObject().apply {
                // Each interface property is stored under the key paired with it here: for
                // example, connectionId goes under "streamId" and totalBytes under
                // "timeBetweenPackagesMaxMicros". The getters at the end of
                // JsonDownloadStreamStats undo exactly this pairing.
                addProperty("streamId", it.connectionId)
                addProperty("chunkId", it.statusCode)

                addProperty("timeToFirstByte", it.timestamp)
                addProperty("timeToLastByte", it.endTime)

                addProperty("bytes", it.bytes)
                // The explicit list type routes every element through HeaderSerializer, which
                // produces an array of name/value objects.
                add("headers", gson.toJsonTree(it.headers, headerListType))

                addProperty("headersTime", it.elapsedMillis)
                addProperty("slowStartTime", it.latency)

                addProperty("packagesCount", it.retries)
                addProperty("timeBetweenPackagesSumMicros", it.durationMillis)
                addProperty("timeBetweenPackagesAverageMicros", it.speedMbps)
                addProperty("timeBetweenPackagesStDevMicros", it.averageSpeed)
                addProperty("timeBetweenPackagesMinMicros", it.startTime)
                addProperty("timeBetweenPackagesMaxMicros", it.totalBytes)
            }
        }
    }

    /**
     * The JSON values are held in private fields named after their keys, and the override getters
     * below only forward to them, so each key is read once at construction.
     */
    private class JsonDownloadStreamStats(json: JsonObject) : DownloadStreamStats {
        private val streamId: Int = json["streamId"]?.asInt ?: 0
        private val chunkId: Int = json["chunkId"]?.asInt ?: 0

        private val timeToFirstByte: Long = json["timeToFirstByte"]?.asLong ?: 0
        private val timeToLastByte: Long = json["timeToLastByte"]?.asLong ?: 0

        override val bytes: Long = json["bytes"]?.asLong ?: 0
        /**
         * Unlike the other fields, headers has no zero-style default; it is decoded straight from
         * the "headers" array by the companion Gson.
         */
        override val headers: List<ResponseHeader> = gson.fromJson(json.getAsJsonArray("headers"), headerListType)

        private val headersTime: Long = json["headersTime"]?.asLong ?: 0
        private val slowStartTime: Long = json["slowStartTime"]?.asLong ?: 0

        private val packagesCount: Int = json["packagesCount"]?.asInt ?: 0
        private val timeBetweenPackagesSumMicros: Long = json["timeBetweenPackagesSumMicros"]?.asLong ?: 0
        private val timeBetweenPackagesAverageMicros: Double = json["timeBetweenPackagesAverageMicros"]?.asDouble ?: 0.0
        private val timeBetweenPackagesStDevMicros: Double = json["timeBetweenPackagesStDevMicros"]?.asDouble ?: 0.0
        private val timeBetweenPackagesMinMicros: Long = json["timeBetweenPackagesMinMicros"]?.asLong ?: 0
        private val timeBetweenPackagesMaxMicros: Long = json["timeBetweenPackagesMaxMicros"]?.asLong ?: 0

        /**
         * connectionId comes back from the "streamId" key, mirroring what serialize writes.
         */
        override val connectionId: Int
            get() = streamId
        override val statusCode: Int
            get() = chunkId
        override val startTime: Long
            get() = timeBetweenPackagesMinMicros
        override val endTime: Long
            get() = timeToLastByte
        override val speedMbps: Double
            get() = timeBetweenPackagesAverageMicros
        override val durationMillis: Long
            get() = timeBetweenPackagesSumMicros
        override val elapsedMillis: Long
            get() = headersTime
        override val timestamp: Long
            get() = timeToFirstByte
        override val averageSpeed: Double
            get() = timeBetweenPackagesStDevMicros
        override val latency: Long
            get() = slowStartTime
        override val retries: Int
            get() = packagesCount
        override val totalBytes: Long
            get() = timeBetweenPackagesMaxMicros
    }

    private companion object {
        val headerListType: Type = object : TypeToken<List<ResponseHeader>>() {}.type
        /**
         * A hierarchy adapter matches ResponseHeader and any class implementing it, so headers
         * whose runtime type is a concrete implementation still go through HeaderSerializer.
         */
        val gson: Gson = GsonBuilder()
            .registerTypeHierarchyAdapter(ResponseHeader::class.java, HeaderSerializer())
            .create()
    }

    class HeaderSerializer : ItemSerializer<ResponseHeader> {
        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?
        ): ResponseHeader? {
            // A header object is wrapped as it is, and a missing name or value reads as an empty
            // string.
            return json?.let { JsonHeader(it as JsonObject) }
        }

        override fun serialize(
            src: ResponseHeader?,
            typeOfSrc: Type?,
            context: JsonSerializationContext?
        ): JsonElement? {
            return src?.let {
                JsonObject().apply {
                    addProperty("name", src.name)
                    addProperty("value", src.value)
                }
            }
        }

        private class JsonHeader(json: JsonObject) : ResponseHeader {
            override val name: String = json["name"]?.asString ?: ""
            override val value: String = json["value"]?.asString ?: ""
        }

        private companion object
    }
}
