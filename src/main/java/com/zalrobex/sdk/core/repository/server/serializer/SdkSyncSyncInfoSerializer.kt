/*
 * Flattens an SdkSyncSyncInfo into one JSON object of sync time, SDK versions, connection flags
 * and service state; a null input yields an empty object.
 */
package com.zalrobex.sdk.core.repository.server.serializer

import com.zalrobex.weplansdk.SdkSyncSyncInfo
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class SdkSyncSyncInfoSerializer : JsonSerializer<SdkSyncSyncInfo> {

    override fun serialize(syncInfo: SdkSyncSyncInfo?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement =
        JsonObject().apply {
            syncInfo?.let {

                // Timestamp and timezone go out as two separate keys, written as the getters
                // return them.
                addProperty("timestamp", it.getTimestamp())
                addProperty("timezone", it.getTimezone())
                addProperty("syncSdkVersion", it.getSyncSdkVersion())
                addProperty("syncSdkVersionName", it.getSyncSdkVersionName())

                addProperty("wifi", it.isWifi())
                addProperty("firehose", it.isFirehose())
                addProperty("securityPatch", it.getSecurityPatch())

                addProperty("sdkServiceAvailable", it.isSdkServiceAvailable())
                addProperty("sdkNotificationType", it.getSdkNotificationType())
                addProperty("sdkLocationAllowAll", it.isSdkLocationAllowAll())
                // Work mode is an object; only its getValue() result is written, so the JSON holds
                // the raw value rather than a nested object.
                addProperty("sdkWorkMode", it.getSdkWorkMode().getValue())

                // Channel importance is flattened the same way through getValue().
                addProperty("channelImportance", it.getChannelImportance().getValue())

            }
        }



}
