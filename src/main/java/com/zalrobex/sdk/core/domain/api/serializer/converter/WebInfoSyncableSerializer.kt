/*
 * Serializes a web test record by extending the KPI serializer's base object with an optional host
 * test id, the origin value and the nested web analysis. Nested values use a Gson that is built on
 * first use and shared across instances.
 */
package com.zalrobex.sdk.core.domain.api.serializer.converter

import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.WebAnalysis
import com.zalrobex.weplansdk.WebInfoSyncable
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class WebInfoSyncableSerializer : JsonSerializer<WebInfoSyncable> {

    override fun serialize(src: WebInfoSyncable?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {

        val webAnalysisInfo = src ?: return null

        // A null base object makes the whole result null.
        val jsonRepresentation = kpiSerializer.serialize(webAnalysisInfo, typeOfSrc, context) as JsonObject?
            ?: return null

        with(jsonRepresentation) {
            // The key is omitted when the id is empty, as in the speed test and video serializers,
            // so all three write these shared fields the same way.
            if (webAnalysisInfo.hostTestId.isNotEmpty()) {
                addProperty("hostTestId", webAnalysisInfo.hostTestId)
            }

            addProperty("origin", webAnalysisInfo.origin.value)

            // Always added. The holder's Gson is built for WebAnalysis alone.
            add("webAnalysis", holder.gson.toJsonTree(webAnalysisInfo.webAnalysis, WebAnalysis::class.java))
        }

        return jsonRepresentation
    }

    private class GsonHolder {
        val gson by lazy {
            GsonFactory.create(listOf(WebAnalysis::class.java))
        }
    }

    companion object {
        private val holder = GsonHolder()
        private val kpiSerializer = EventualDatableKpiSerializer()
    }
}
