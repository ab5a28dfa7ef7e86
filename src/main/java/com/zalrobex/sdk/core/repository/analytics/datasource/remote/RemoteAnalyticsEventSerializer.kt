/*
 * Writes one analytics event in the upload format: its name, a flat params object keyed by each
 * param's key, and a timestamp in microseconds.
 */
package com.zalrobex.sdk.core.repository.analytics.datasource.remote

import com.zalrobex.weplansdk.AnalyticsEvent
import com.zalrobex.weplansdk.ParamType
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class RemoteAnalyticsEventSerializer : JsonSerializer<AnalyticsEvent> {

    override fun serialize(src: AnalyticsEvent?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement = JsonObject().apply {
        // A null event gives an empty object.
        src?.apply {
            addProperty("name", name)
            val paramsObject = JsonObject().apply {
                params.forEach {
                    // Only string and long params are written and other types are skipped. When a
                    // key repeats, the last value wins.
                    when (it.type) {
                        ParamType.StringValue -> addProperty(it.key, it.value as String)
                        ParamType.LongValue -> addProperty(it.key, it.value as Long)
                        else -> {}
                    }
                }
            }
            add("params", paramsObject)
            // Milliseconds are scaled to microseconds, so 1500 ms becomes 1500000.
            addProperty("timestamp_micros", date.millis * 1000)
        }
    }
}
