/*
 * Delegates the whole object to one shared EventualDatableKpiSerializer and adds no fields; src,
 * including null, is passed straight through.
 */
package com.zalrobex.sdk.core.domain.api.serializer.converter

import com.zalrobex.weplansdk.LocationCellSyncable
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Writes a location sample as the full eventual KPI object: date fields, trigger, cells, location,
 * Wi-Fi and the radio, device and context state.
 */
class LocationCellSyncableSerializer : JsonSerializer<LocationCellSyncable> {

    override fun serialize(src: LocationCellSyncable?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? =
        kpiSerializer.serialize(src, typeOfSrc, context)

    companion object {
        // Held in the companion, so every instance of this serializer shares the one delegate.
        private val kpiSerializer = EventualDatableKpiSerializer()
    }
}
