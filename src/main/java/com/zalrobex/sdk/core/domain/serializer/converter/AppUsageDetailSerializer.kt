/*
 * Writes one app's usage as a flat Gson JsonObject: its identity, then four figures for each of
 * five connection groups (Wifi, 2G, 3G, 4G and unknown mobile). The four figures are bytes in,
 * bytes out, usage time and launches. Every value goes through JsonUtil.add rather than
 * addProperty. deserialize returns null for every input, so this JSON is produced here but never
 * parsed back.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.AppUsageDetail
import com.zalrobex.weplansdk.JsonUtil
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class AppUsageDetailSerializer: ItemSerializer<AppUsageDetail> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): AppUsageDetail? {
        return null
    }

    override fun serialize(
        src: AppUsageDetail,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        return JsonObject().apply {
            // These identity keys match AppCellTrafficSerializer's, even though the properties
            // here are named uid and packageName.
            JsonUtil.add(this, "appUid", src.uid)
            JsonUtil.add(this, "appPackage", src.packageName)
            JsonUtil.add(this, "appName", src.appName)

            JsonUtil.add(this, "bytesInWifi", src.bytesInWifi)
            JsonUtil.add(this, "bytesOutWifi", src.bytesOutWifi)
            // Time values stay in milliseconds while the key drops the InMillis suffix of the
            // property.
            JsonUtil.add(this, "timeUsageWifi", src.timeUsageWifiInMillis)
            JsonUtil.add(this, "launchesWifi", src.launchesWifi)

            JsonUtil.add(this, "bytesIn2G", src.bytesIn2G)
            JsonUtil.add(this, "bytesOut2G", src.bytesOut2G)
            JsonUtil.add(this, "timeUsage2G", src.timeUsage2GInMillis)
            JsonUtil.add(this, "launches2G", src.launches2G)

            JsonUtil.add(this, "bytesIn3G", src.bytesIn3G)
            JsonUtil.add(this, "bytesOut3G", src.bytesOut3G)
            JsonUtil.add(this, "timeUsage3G", src.timeUsage3GInMillis)
            JsonUtil.add(this, "launches3G", src.launches3G)

            JsonUtil.add(this, "bytesIn4G", src.bytesIn4G)
            JsonUtil.add(this, "bytesOut4G", src.bytesOut4G)
            JsonUtil.add(this, "timeUsage4G", src.timeUsage4GInMillis)
            JsonUtil.add(this, "launches4G", src.launches4G)

            // The unknown group adds Mobile to each key, and its launches key also carries Usage,
            // so these keys can't be derived from the property names.
            JsonUtil.add(this, "bytesInMobileUnknown", src.bytesInUnknown)
            JsonUtil.add(this, "bytesOutMobileUnknown", src.bytesOutUnknown)
            JsonUtil.add(this, "timeUsageMobileUnknown", src.timeUsageUnknownInMillis)
            JsonUtil.add(this, "launchesUsageMobileUnknown", src.launchesUnknown)
        }
    }
}
