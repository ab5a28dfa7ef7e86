/*
 * Converts the content of an SDK notification, an icon resource id with a title and a body, to and
 * from JSON, and a null value comes back as null in both directions.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.R
import com.zalrobex.sdk.core.domain.notification.controller.SdkNotificationInfo
import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class SdkNotificationSerializer: ItemSerializer<SdkNotificationInfo> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): SdkNotificationInfo? {
        if(json == null) return null
        // Any non-null element that is not a JSON object makes this cast throw.
        return DeserializedSdkNotification(json as JsonObject)
    }

    override fun serialize(
        src: SdkNotificationInfo?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        if(src == null) return null
        val jsonObject = JsonObject()
        jsonObject.addProperty("iconResourceId",src.iconResourceId)
        jsonObject.addProperty("title",src.title)
        jsonObject.addProperty("body",src.body)

        return jsonObject
    }

    /**
     * Each field falls back on its own: a missing icon uses the SDK's white logo drawable, and a
     * missing title or body comes from SdkNotificationInfo.default. An object holding only a title
     * keeps that title and gets the default body.
     */
    internal class DeserializedSdkNotification(jsonObject: JsonObject): SdkNotificationInfo {
        override val iconResourceId: Int = jsonObject["iconResourceId"]?.asInt ?: R.drawable.sdk_notification_white_logo
        override val title: String = jsonObject["title"]?.asString ?: SdkNotificationInfo.default.title
        override val body: String = jsonObject["body"]?.asString ?: SdkNotificationInfo.default.body
    }
}
