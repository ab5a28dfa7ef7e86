/*
 * Builds on the base KPI object from DatableKpiSerializer: its result is cast to JsonObject and
 * gets the mobility value and the location list. A null src gives null.
 */
package com.zalrobex.sdk.core.domain.api.serializer.converter

import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.LocationGroupSyncable
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Writes a group of locations as the base KPI object plus the mobility and the location list.
 */
class LocationGroupSyncableSerializer : JsonSerializer<LocationGroupSyncable> {

    override fun serialize(src: LocationGroupSyncable?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        return src?.let {
            (kpiSerializer.serialize(it, typeOfSrc, context) as JsonObject).apply {
                addProperty("mobility", it.mobility.value)
                // The TypeToken keeps the List<LocationReadable> element type, which erasure would
                // otherwise lose.
                add("locations", holder.gson.toJsonTree(it.locationList, locationListType))
            }
        }
    }

    private class GsonHolder {
        /**
         * Built on first use, then shared by every serialize call through the companion's holder.
         */
        val gson by lazy { GsonFactory.create(listOf(LocationReadable::class.java)) }
    }

    companion object {
        private val holder = GsonHolder()
        private val kpiSerializer = DatableKpiSerializer()
        private val locationListType = object : TypeToken<List<LocationReadable>>() {}.type
    }
}
