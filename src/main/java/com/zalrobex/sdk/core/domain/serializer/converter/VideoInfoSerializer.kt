/*
 * Maps a VideoInfoItem to and from a four-key JsonObject holding the URI, width, height and pixel
 * ratio. deserialize wraps the object in VideoInfo, which reads each key once and falls back to
 * VideoInfoItem.Default for any absent one.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.VideoInfoItem
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

internal class VideoInfoSerializer : ItemSerializer<VideoInfoItem> {

    /**
     * Null gives null; non-object input fails the JsonObject cast with ClassCastException.
     */
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): VideoInfoItem? =
        json?.let { VideoInfo(it as JsonObject) }

    override fun serialize(
        src: VideoInfoItem?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? = src?.let {
        JsonObject().apply {
            addProperty("mediaUri", it.mediaUri)
            addProperty("width", it.width)
            addProperty("height", it.height)
            addProperty("pixelWidthHeightRatio", it.pixelWidthHeightRatio)
        }
    }

    /**
     * Key names here must match serialize exactly; a misspelled key raises no error and just
     * yields the default value.
     */
    internal class VideoInfo(json: JsonObject) : VideoInfoItem {
        override val mediaUri: String = json.get("mediaUri")?.asString ?: VideoInfoItem.Default.mediaUri
        override val width: Int = json.get("width")?.asInt ?: VideoInfoItem.Default.width
        override val height: Int = json.get("height")?.asInt ?: VideoInfoItem.Default.height
        override val pixelWidthHeightRatio: Float = json.get("pixelWidthHeightRatio")?.asFloat ?: VideoInfoItem.Default.pixelWidthHeightRatio
    }
}
