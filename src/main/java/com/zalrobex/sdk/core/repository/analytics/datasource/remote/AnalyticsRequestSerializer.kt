/*
 * Builds the JSON body of an analytics upload from an AnalyticsRequest. Scalar fields are written
 * directly and user properties are nested under their names. The event list goes through a private
 * Gson that passes every AnalyticsEvent to RemoteAnalyticsEventSerializer.
 */
package com.zalrobex.sdk.core.repository.analytics.datasource.remote

import com.zalrobex.weplansdk.AnalyticsEvent
import com.zalrobex.weplansdk.AnalyticsRequest
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

internal class AnalyticsRequestSerializer : JsonSerializer<AnalyticsRequest> {

    override fun serialize(src: AnalyticsRequest?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        // A null request still gives an empty object, not null. user_id is written only when
        // present, and user_properties only when the list is non-empty.
        return JsonObject().apply {
            src?.apply {
                addProperty("app_instance_id", appInstanceId)
                userId?.let { addProperty("user_id", it) }
                userProperties.takeIf { it.isNotEmpty() }?.let { list ->
                    add("user_properties", JsonObject().apply {
                        list.forEach {
                            add(it.name, JsonObject().apply {
                                addProperty("value", it.value)
                            })
                        }
                    })
                }
                add("events", gson.toJsonTree(events, listType))
                addProperty("non_personalized_ads", nonPersonalizedAds)
            }
        }
    }

    companion object {
        private val gson: Gson = GsonBuilder()
                .registerTypeHierarchyAdapter(AnalyticsEvent::class.java, RemoteAnalyticsEventSerializer())
                .create()

        /**
         * The generic list type lets Gson apply the event adapter to each element.
         */
        private val listType: Type = object: TypeToken<List<AnalyticsEvent>>() { }.type
    }
}
