/*
 * Flattens an SdkSyncClientInfo into one JSON object, one property per getter; a null input yields
 * an empty object.
 */
package com.zalrobex.sdk.core.repository.server.serializer

import com.zalrobex.weplansdk.SdkSyncClientInfo
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class SdkSyncClientInfoSerializer : JsonSerializer<SdkSyncClientInfo> {

    override fun serialize(clientInfo: SdkSyncClientInfo?, type: Type?, context: JsonSerializationContext?): JsonElement =
        JsonObject().apply {
            clientInfo?.let {
                addProperty("sdkVersion", it.getSdkVersion())
                addProperty("sdkVersionName", it.getSdkVersionName())
                // Key names differ from the getters here: the client id goes out as "rawClientId"
                // and the account as "wAccount". If any getter returns null, addProperty stores a
                // JSON null, so the key is still present.
                addProperty("rawClientId", it.getClientId())
                addProperty("appUserId", it.getAppUserId())
                addProperty("tempId", it.getTempId())
                addProperty("tempIdTimestamp", it.getTempIdTimestamp())
                addProperty("wAccount", it.getAccount())
                addProperty("wAccountCreationTimestamp", it.getAccountCreationTimestamp())
                addProperty("rlp", it.getRlp())
                addProperty("rlpCreationTimestamp", it.getRlpCreationTimestamp())
            }
        }
}
