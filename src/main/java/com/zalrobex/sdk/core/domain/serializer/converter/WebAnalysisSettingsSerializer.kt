/*
 * Converts WebAnalysisSettings to and from a two-key JSON object holding the load and maximum wait
 * times in milliseconds. deserialize wraps the object in JsonSettings, which reads both keys at
 * construction and falls back to WebAnalysisSettings.Default for each key separately. serialize
 * writes the same keys, so its output reads back unchanged.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.WebAnalysisSettings
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class WebAnalysisSettingsSerializer: ItemSerializer<WebAnalysisSettings> {

    companion object {}

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): WebAnalysisSettings? {
        // Null input gives null, and an element that is not an object throws ClassCastException.
        return json?.let { JsonSettings(it as JsonObject) }
    }

    override fun serialize(
        src: WebAnalysisSettings?,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        val json = JsonObject()

        src?.let {
            // The JSON keys are loadWaitMillis and maxWaitMillis rather than the property names,
            // and JsonSettings reads exactly these keys.
            json.addProperty("loadWaitMillis", it.loadWaitTimeMillis)
            json.addProperty("maxWaitMillis", it.maxWaitTimeMillis)
        }

        return json
    }

    internal class JsonSettings(json: JsonObject) : WebAnalysisSettings {
        /**
         * For example, {"loadWaitMillis": 2000} gives loadWaitTimeMillis 2000 and takes
         * maxWaitTimeMillis from Default.
         */
        private val loadWaitMillis = json["loadWaitMillis"]?.asLong
            ?: WebAnalysisSettings.Default.loadWaitTimeMillis
        private val maxWaitMillis = json["maxWaitMillis"]?.asLong
            ?: WebAnalysisSettings.Default.maxWaitTimeMillis

        override val loadWaitTimeMillis: Long
            get() = loadWaitMillis
        override val maxWaitTimeMillis: Long
            get() = maxWaitMillis

        override fun toJsonString(): String = WebAnalysisSettings.toJsonString(this)
    }
}
