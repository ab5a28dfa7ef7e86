/*
 * Writes per-app cellular traffic as a flat Gson JsonObject. Only the writing direction produces
 * data, because deserialize returns null for every input.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.AppCellTraffic
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class AppCellTrafficSerializer: ItemSerializer<AppCellTraffic> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): AppCellTraffic? {
        return null
    }

    override fun serialize(
        src: AppCellTraffic,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        return JsonObject().apply {
            // The appUid, appName and appPackage keys are the same ones AppUsageDetailSerializer
            // writes for app identity.
            addProperty("appUid", src.appUid)
            addProperty("appName", src.appName)
            addProperty("appPackage", src.appPackage)
            addProperty("bytesIn", src.bytesIn)
            addProperty("bytesOut", src.bytesOut)
            addProperty("networkType", src.networkType.getValue())
            // Both network keys come from src.networkType: one holds its own value, the other the
            // value of its getCoverage() result, so the two always agree.
            addProperty("coverageType", src.networkType.getCoverage().getValue())
            addProperty("duration", src.duration)
            addProperty("granularity", src.granularity)
        }
    }
}
