/*
 * Builds the JSON for one sync event. The KPI serializer chosen from the event's metadata writes
 * the event data, and five context blocks (sdk, sync, network, app, deviceInfo) are added onto
 * that same object. Each block comes from a shared Gson that serializes the whole event under one
 * info interface type, so the adapter registered for that type writes it.
 */
package com.zalrobex.sdk.core.repository.server.serializer

import com.zalrobex.sdk.core.domain.api.serializer.CustomKpiSerializerProvider
import com.zalrobex.weplansdk.KpiMetadata
import com.zalrobex.weplansdk.SdkSyncAppHostInfo
import com.zalrobex.weplansdk.SdkSyncClientInfo
import com.zalrobex.weplansdk.SdkSyncDeviceInfo
import com.zalrobex.weplansdk.SdkSyncEvent
import com.zalrobex.weplansdk.SdkSyncNetworkInfo
import com.zalrobex.weplansdk.SdkSyncSyncInfo
import com.zalrobex.weplansdk.SyncableData
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class SdkSyncEventSerializer<EVENT : SdkSyncEvent<DATA>, DATA : SyncableData> constructor(
    kpiMetadata: KpiMetadata<*, DATA>
) : JsonSerializer<EVENT> {

    companion object {
        private val gson = GsonBuilder()
            .registerTypeAdapter(SdkSyncClientInfo::class.java, SdkSyncClientInfoSerializer())
            .registerTypeAdapter(SdkSyncSyncInfo::class.java, SdkSyncSyncInfoSerializer())
            .registerTypeAdapter(SdkSyncNetworkInfo::class.java, SdkSyncNetworkInfoSerializer())
            .registerTypeAdapter(SdkSyncAppHostInfo::class.java, SdkSyncAppHostInfoSerializer())
            .registerTypeAdapter(SdkSyncDeviceInfo::class.java, SdkSyncDeviceInfoSerializer())
            .create()
    }

    /**
     * Resolved once per instance from the metadata given to the constructor.
     */
    private val kpiSerializer: JsonSerializer<DATA> =
        CustomKpiSerializerProvider.getSerializer(kpiMetadata).getSerializer()

    /**
     * The KPI output is cast to JsonObject, so a serializer returning any other element throws
     * ClassCastException. A KPI key named like a root block is replaced by that block.
     */
    override fun serialize(src: EVENT, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement =
        // Serialize KPI info block
        (kpiSerializer.serialize(src.getData(), typeOfSrc, context) as JsonObject).apply {

            // Add root info
            add("sdk", gson.toJsonTree(src, SdkSyncClientInfo::class.java))
            add("sync", gson.toJsonTree(src, SdkSyncSyncInfo::class.java))
            add("network", gson.toJsonTree(src, SdkSyncNetworkInfo::class.java))
            add("app", gson.toJsonTree(src, SdkSyncAppHostInfo::class.java))
            add("deviceInfo", gson.toJsonTree(src, SdkSyncDeviceInfo::class.java))
        }

}
