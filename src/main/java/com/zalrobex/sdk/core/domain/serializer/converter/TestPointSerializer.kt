/*
 * Converts a speed-test server description (a name, a server and three URLs) to and from a flat
 * JSON object of string keys. serialize writes each property under its own key, and deserialize
 * wraps the object in JsonTestPoint. JsonTestPoint reads all five keys at construction,
 * substitutes an empty string for any missing one, and serves the values through read-only
 * properties.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.server.TestPoint
import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

internal class TestPointSerializer : ItemSerializer<TestPoint> {

    override fun serialize(
        src: TestPoint?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        return src?.run {
            JsonObject().apply {
                addProperty("name", name)
                addProperty("server", server)
                addProperty("downloadUrl", downloadUrl)
                addProperty("uploadUrl", uploadUrl)
                // The property is pingURL but the key is "pingUrl". JsonTestPoint reads the same
                // spelling, so both sides must change together.
                addProperty("pingUrl", pingURL)
            }
        }
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): TestPoint? {
        // Only objects are accepted, and any other element type throws on the cast.
        return json?.run { JsonTestPoint(json as JsonObject) }
    }

    class JsonTestPoint(json: JsonObject) : TestPoint {
        private val nameValue: String = json.get("name")?.asString ?: ""
        private val serverValue: String = json.get("server")?.asString ?: ""
        private val downloadUrlValue: String = json.get("downloadUrl")?.asString ?: ""
        private val uploadUrlValue: String = json.get("uploadUrl")?.asString ?: ""
        private val pingUrlValue: String = json.get("pingUrl")?.asString ?: ""

                override val name: String get() = nameValue
        override val server: String get() = serverValue
        override val downloadUrl: String get() = downloadUrlValue
        override val uploadUrl: String get() = uploadUrlValue
        override val pingURL: String get() = pingUrlValue
    }

}
