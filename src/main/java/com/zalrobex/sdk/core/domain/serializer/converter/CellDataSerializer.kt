/*
 * Converts CellData2, a cell plus an optional user location, to and from one JSON object. The cell
 * fields are written and read by a CellSerializer, and the location by a Gson built with
 * LocationReadable. Both are created lazily once in the companion object and reused by every
 * instance. The location is stored beside the cell fields under userLocation.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable
import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.CellData2
import com.zalrobex.weplansdk.CellDataFactory
import com.zalrobex.weplansdk.GsonFactory
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class CellDataSerializer : ItemSerializer<CellData2> {

    companion object {
        private val cellSerializerLazy = lazy { CellSerializer() }
        private val cellSerializer by cellSerializerLazy

        private val gsonLazy = lazy { GsonFactory.create(listOf(LocationReadable::class.java)) }
        private val gson by gsonLazy
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): CellData2? {
        val jsonObject = json as JsonObject? ?: return null
        // The whole object goes to CellSerializer, so the cell fields sit at top level; if it
        // yields null, the result is null even when a location is present.
        val cell = cellSerializer.deserialize(jsonObject, typeOfT, context) ?: return null

        // A missing userLocation key gives a null location, which CellDataFactory.create receives
        // as is.
        val location = jsonObject["userLocation"]?.asJsonObject?.let {
            gson.fromJson(it, LocationReadable::class.java)
        }

        return CellDataFactory.create(cell, location)
    }

    override fun serialize(
        src: CellData2?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        val cellData = src ?: return null

        // The cell part is written through toCellSdk by the same CellSerializer that deserialize
        // uses, so both sides share one key layout.
        val json = cellSerializer.serialize(cellData.toCellSdk(), typeOfSrc, context) as JsonObject

        // The cell id is only written together with a user location
        cellData.userLocation?.let {
            json.addProperty("cellId", cellData.cellId)
            json.add("userLocation", gson.toJsonTree(it, LocationReadable::class.java))
        }

        return json
    }
}
