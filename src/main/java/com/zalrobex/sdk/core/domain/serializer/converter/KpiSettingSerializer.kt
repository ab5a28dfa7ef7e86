/*
 * Converts a KpiSetting to and from a JSON object that holds up to two nested entries, genPolicy
 * and syncPolicy. When writing, each present policy goes to a private Gson whose hierarchy
 * adapters route the policy types to KpiGenPolicySerializer and KpiSyncPolicySerializer. When
 * reading, the object is wrapped in JsonKpiSetting, which decodes each nested policy through that
 * same Gson only when its property is first read.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.weplansdk.KpiGenPolicy
import com.zalrobex.weplansdk.KpiSetting
import com.zalrobex.weplansdk.KpiSyncPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class KpiSettingSerializer : JsonSerializer<KpiSetting>, JsonDeserializer<KpiSetting> {

    companion object {
        // Gson that handles the nested policies with their own serializers
        private val gson: Gson by lazy {
            // With no arguments, excludeFieldsWithModifiers clears Gson's default skipping of
            // static and transient fields. The hierarchy registration also matches implementations
            // of the policy interfaces, such as the JSON-backed classes.
            GsonBuilder()
                .excludeFieldsWithModifiers()
                .registerTypeHierarchyAdapter(KpiGenPolicy::class.java, KpiGenPolicySerializer())
                .registerTypeHierarchyAdapter(KpiSyncPolicy::class.java, KpiSyncPolicySerializer())
                .create()
        }
    }

    override fun serialize(src: KpiSetting?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        return src?.let {
            JsonObject().apply {
                // A null policy leaves its key out entirely, so on reading has() is false and the
                // property returns null.
                it.genPolicy?.also { policy ->
                    add("genPolicy", gson.toJsonTree(policy, KpiGenPolicy::class.java))
                }
                it.syncPolicy?.also { policy ->
                    add("syncPolicy", gson.toJsonTree(policy, KpiSyncPolicy::class.java))
                }
            }
        }
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): KpiSetting? {
        return json?.let {
            // The element must be a JSON object; the cast throws for arrays and primitives.
            JsonKpiSetting(json as JsonObject)
        }
    }

    class JsonKpiSetting(json: JsonObject): KpiSetting {

        override val genPolicy: KpiGenPolicy? by lazy {
            if (json.has("genPolicy")) {
                gson.fromJson(json.get("genPolicy"), KpiGenPolicy::class.java)
            } else {
                null
            }
        }

        override val syncPolicy: KpiSyncPolicy? by lazy {
            if (json.has("syncPolicy")) {
                gson.fromJson(json.get("syncPolicy"), KpiSyncPolicy::class.java)
            } else {
                null
            }
        }
    }
}
