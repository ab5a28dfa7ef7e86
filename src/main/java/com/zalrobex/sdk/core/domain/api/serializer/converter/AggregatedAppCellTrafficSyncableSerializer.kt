/*
 * Turns an aggregated app cell traffic record into JSON by extending the base object from
 * DatableKpiSerializer with network, cell and per-app fields. A Gson built lazily by
 * AggregatedAppCellTrafficGsonFactory serializes the cell identity and each app entry, and the
 * companion shares it across all instances.
 */
package com.zalrobex.sdk.core.domain.api.serializer.converter

import com.zalrobex.weplansdk.AggregatedAppCellTrafficSyncable
import com.zalrobex.weplansdk.AppCellTraffic
import com.zalrobex.weplansdk.CellType
import com.zalrobex.weplansdk.ConnectionType
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class AggregatedAppCellTrafficSyncableSerializer : JsonSerializer<AggregatedAppCellTrafficSyncable> {

    private companion object {
        val gson: Gson by lazy(AggregatedAppCellTrafficGsonFactory)

        private val datableSerializer = DatableKpiSerializer()
    }

    /**
     * Returns null for a null record. Otherwise the cast expects the base serializer to yield a
     * JsonObject and throws ClassCastException if it does not.
     */
    override fun serialize(src: AggregatedAppCellTrafficSyncable?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
        return src?.let {
            (datableSerializer.serialize(it, typeOfSrc, context) as JsonObject)
                .apply {
                    addProperty("granularity", src.granularity)
                    addProperty("connectionType", src.connectionType.getValue())

                    // Celda
                    val cellType = src.cellType
                    addProperty("cellId", src.cellId)
                    addProperty("cellType", cellType.value)
                    // identity is written only when the record has one and its cell type is not
                    // UNKNOWN. It is serialized against cellType.cellClasses.identityClazz as the
                    // declared type.
                    src.cellIdentity?.let { cellIdentity ->
                        if (src.cellType != CellType.UNKNOWN) cellIdentity
                        else null
                    }?.let {
                        add("identity", gson.toJsonTree(it, cellType.cellClasses.identityClazz))
                    }

                    // Wifi
                    if (src.connectionType == ConnectionType.WIFI) {
                        addProperty("wifiProvider", src.providerIpRange)
                    }

                    // apps is always present, so an empty app list still gives an empty array.
                    val appsArray = JsonArray()
                    src.getAppList()
                        .forEach {
                            appsArray.add(gson.toJsonTree(it, AppCellTraffic::class.java))
                        }
                    add("apps", appsArray)
                }
        }
    }
}
