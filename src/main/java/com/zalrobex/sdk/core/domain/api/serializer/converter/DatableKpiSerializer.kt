/*
 * Produces the base JSON object that the other KPI serializers extend. It holds the record's date
 * in millis, its timezone and a uuid generated by UuidFactory from the local date. The timestamp
 * and timezone keys can be renamed through the constructor; the uuid key is fixed.
 */
package com.zalrobex.sdk.core.domain.api.serializer.converter

import com.zalrobex.weplansdk.SdkSnapshot
import com.zalrobex.weplansdk.UuidFactory
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

class DatableKpiSerializer(
    private val timestampKey: String = "timestamp",
    private val timezoneKey: String  = "timezone"
): JsonSerializer<SdkSnapshot> {

    /**
     * A null snapshot yields null; any other snapshot yields a JsonObject, which callers cast to
     * before appending their own fields.
     */
    override fun serialize(src: SdkSnapshot?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        return src?.let {
            JsonObject().apply {
                addProperty(timestampKey, it.date.millis)
                addProperty(timezoneKey, it.date.toLocalDate().timezone)
                addProperty("uuid", UuidFactory.generate(it.date.toLocalDate()))
            }
        }
    }
}
