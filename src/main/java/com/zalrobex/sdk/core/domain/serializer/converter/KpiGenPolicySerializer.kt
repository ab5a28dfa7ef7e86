/*
 * Converts a KpiGenPolicy to and from a flat JSON object with the keys enabled, granularity and
 * georeferenceFilter. Serializing reads the three getters right away, while deserializing only
 * wraps the object, so each value is parsed the first time its getter is called and then kept.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.weplansdk.KpiGenPolicy
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class KpiGenPolicySerializer: JsonSerializer<KpiGenPolicy>, JsonDeserializer<KpiGenPolicy> {

    override fun serialize(src: KpiGenPolicy?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        return src?.let {
            JsonObject().apply {
                addProperty("enabled", it.isEnabled())
                addProperty("granularity", it.getGranularityInMinutes())
                addProperty("georeferenceFilter", it.applyGeoReferenceFilter())
            }
        }
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): KpiGenPolicy? {
        // A null element yields null; a non-object element, such as a JSON array, fails here with
        // a cast exception rather than later.
        return json?.let { JsonKpiGenPolicy(it as JsonObject) }
    }

    class JsonKpiGenPolicy(json: JsonObject) : KpiGenPolicy {
        
        private val enabled: Boolean by lazy { json["enabled"].asBoolean }
        private val granularity: Int by lazy { json["granularity"].asInt }
        /**
         * Only this key is optional and reads as false when absent; a missing enabled or
         * granularity key fails on the first call to its getter.
         */
        private val georeferenceFilter: Boolean by lazy { json["georeferenceFilter"]?.asBoolean ?: false }

        override fun isEnabled(): Boolean = enabled
        override fun getGranularityInMinutes(): Int = granularity
        override fun applyGeoReferenceFilter(): Boolean = georeferenceFilter
    }

    companion object {

    }
}
