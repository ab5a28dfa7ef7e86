/*
 * Serializes a video test record by extending the KPI serializer's base object with an optional
 * host test id, the origin value and the nested video analysis. Nested values use a lazily built
 * Gson shared across instances.
 */
package com.zalrobex.sdk.core.domain.api.serializer.converter

import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.VideoAnalysisItem as VideoAnalysis
import com.zalrobex.weplansdk.VideoInfoSyncable
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class VideoInfoSyncableSerializer : JsonSerializer<VideoInfoSyncable> {

    override fun serialize(src: VideoInfoSyncable?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {

        val videoInfo = src ?: return null

        // A null base object makes the whole result null.
        val jsonRepresentation = kpiSerializer.serialize(videoInfo, typeOfSrc, context) as JsonObject?
            ?: return null

        with(jsonRepresentation) {
            if (videoInfo.hostTestId.isNotEmpty()) {
                addProperty("hostTestId", videoInfo.hostTestId)
            }

            addProperty("origin", videoInfo.origin.value)

            // Through the import alias, this class is VideoAnalysisItem, the only class the
            // holder's Gson is built with.
            add("videoAnalisis", holder.gson.toJsonTree(videoInfo.videoAnalysis, VideoAnalysis::class.java))
        }

        return jsonRepresentation
    }

    private class GsonHolder {
        val gson by lazy {
            GsonFactory.create(listOf(VideoAnalysis::class.java))
        }
    }

    companion object {
        private val holder = GsonHolder()
        /**
         * Uses the same base serializer as the speed test and web serializers, whereas the call
         * and scan serializers use DatableKpiSerializer.
         */
        private val kpiSerializer = EventualDatableKpiSerializer()
    }
}
