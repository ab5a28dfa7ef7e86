/*
 * Converts video playback measurements between VideoAnalysisItem and a flat Gson JsonObject, in
 * both directions. serialize writes each measurement under a fixed key. deserialize wraps the
 * object in VideoAnalysis, which reads the same keys back and substitutes
 * VideoAnalysisItem.Default values for absent ones. The nested video info goes through a Gson
 * instance that is built on first use and shared by both paths. A key renamed on one side must be
 * renamed on the other, or the value silently becomes its default.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.VideoAnalysisItem
import com.zalrobex.weplansdk.VideoEndReason
import com.zalrobex.weplansdk.VideoInfoItem
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

internal class VideoAnalysisSerializer : ItemSerializer<VideoAnalysisItem> {

    /**
     * Null input gives null; anything other than a JSON object fails the JsonObject cast with
     * ClassCastException.
     */
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): VideoAnalysisItem? =
        json?.let { VideoAnalysis(it as JsonObject) }

    override fun serialize(
        src: VideoAnalysisItem?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? = src?.let {
        // Dates are stored as their millis Long and the end reason as its value Int, and
        // VideoAnalysis reverses both, so the two representations must stay paired.
        JsonObject().apply {
            // The nested info becomes a JSON subtree through the shared gson with VideoInfoItem as
            // the declared type, not through the call's context.
            add("videoInfo", gson.toJsonTree(it.videoInfo, VideoInfoItem::class.java))
            addProperty("datePlay", it.datePlay.millis)
            addProperty("dateReady", it.dateReady.millis)
            addProperty("dateEnd", it.dateEnd.millis)
            addProperty("setupMillis", it.setupMillis)
            addProperty("videoStartMillis", it.videoStartMillis)
            addProperty("bufferingMillis", it.bufferingMillis)
            addProperty("bufferingCounter", it.bufferingCounter)
            addProperty("playingMillis", it.playingMillis)
            addProperty("loadBytes", it.loadBytes)
            addProperty("loadMillis", it.loadMillis)
            addProperty("bufferEndMillis", it.bufferEndMillis)
            addProperty("droppedFrames", it.droppedFrames)
            addProperty("endReason", it.endReason.value)
            // This key is always written, so a round trip keeps the exact bitrate instead of the
            // interface fallback used in VideoAnalysis.
            addProperty("estimatedBitrate", it.estimatedBitrate)
        }
    }

    /**
     * All values are read once, at construction. Defaults cover absent keys only, where get
     * returns null; a key present with JSON null is not treated as absent.
     */
    internal class VideoAnalysis(json: JsonObject) : VideoAnalysisItem {
        override val videoInfo: VideoInfoItem = json.get("videoInfo")?.let { gson.fromJson(it, VideoInfoItem::class.java) } ?: VideoInfoItem.Default
        override val datePlay: WeplanDate = json.get("datePlay")?.let { WeplanDate(it.asLong) } ?: VideoAnalysisItem.Default.datePlay
        override val dateReady: WeplanDate = json.get("dateReady")?.let { WeplanDate(it.asLong) } ?: VideoAnalysisItem.Default.dateReady
        override val dateEnd: WeplanDate = json.get("dateEnd")?.let { WeplanDate(it.asLong) } ?: VideoAnalysisItem.Default.dateEnd
        override val setupMillis: Long = json.get("setupMillis")?.asLong ?: VideoAnalysisItem.Default.setupMillis
        override val videoStartMillis: Long = json.get("videoStartMillis")?.asLong ?: VideoAnalysisItem.Default.videoStartMillis
        override val bufferingMillis: Long = json.get("bufferingMillis")?.asLong ?: VideoAnalysisItem.Default.bufferingMillis
        override val bufferingCounter: Int = json.get("bufferingCounter")?.asInt ?: VideoAnalysisItem.Default.bufferingCounter
        override val playingMillis: Long = json.get("playingMillis")?.asLong ?: VideoAnalysisItem.Default.playingMillis
        override val loadBytes: Long = json.get("loadBytes")?.asLong ?: VideoAnalysisItem.Default.loadBytes
        override val loadMillis: Long = json.get("loadMillis")?.asLong ?: VideoAnalysisItem.Default.loadMillis
        override val bufferEndMillis: Long = json.get("bufferEndMillis")?.asLong ?: VideoAnalysisItem.Default.bufferEndMillis
        override val droppedFrames: Int = json.get("droppedFrames")?.asInt ?: VideoAnalysisItem.Default.droppedFrames
        /**
         * Unlike the other fields, a missing end reason falls back to VideoEndReason.Unknown
         * rather than to a VideoAnalysisItem.Default member; how an unmatched number is handled is
         * left to fromValue.
         */
        override val endReason: VideoEndReason = json.get("endReason")?.let { VideoEndReason.fromValue(it.asInt) } ?: VideoEndReason.Unknown
        /**
         * Kept nullable so the getter below can tell an absent key from a stored value.
         */
        private val storedEstimatedBitrate: Float? = json.get("estimatedBitrate")?.asFloat

        // Falls back to the interface's own estimate when the value was not serialized
        override val estimatedBitrate: Float
            get() = storedEstimatedBitrate ?: super.estimatedBitrate
    }

    companion object {
        /**
         * Created on first use by Kotlin's lazy, which is synchronized by default. It is shared by
         * serialize and every VideoAnalysis instance, and it is built with VideoInfoItem, the one
         * type this file hands to it.
         */
        private val gson: Gson by lazy {
            GsonFactory.create(listOf(VideoInfoItem::class.java))
        }
    }
}
