/*
 * Converts a CellEnvironment, made of a primary cell, an optional fallback cell and two cell
 * lists, to and from JSON. serialize and JsonCellEnvironment's constructor share one lazily built
 * Gson from GsonFactory, set up for Cell. cellListType supplies the generic list type. Writing
 * leaves out a null fallback and empty lists, and reading turns those absent keys back into null
 * and empty lists.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.controller.data.cell.model.Cell
import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.CellEnvironment
import com.zalrobex.weplansdk.CellIdentity
import com.zalrobex.weplansdk.CellMetadata
import com.zalrobex.weplansdk.GsonFactory
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class CellEnvironmentSerializer : ItemSerializer<CellEnvironment> {

    companion object {
        /**
         * The anonymous TypeToken subclass keeps the element type Cell<CellIdentity, CellMetadata>
         * past erasure, so Gson can build the list elements.
         */
        private val cellListType =
            object : TypeToken<List<Cell<CellIdentity, CellMetadata>>>() {}.type
        private val gsonLazy = lazy { GsonFactory.create(listOf(Cell::class.java)) }
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): CellEnvironment? {
        // The inner return exits deserialize directly; a null json skips the let and returns null.
        return json?.let {
            return JsonCellEnvironment(it as JsonObject)
        }
    }

    override fun serialize(
        src: CellEnvironment?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        val cellEnvironment = src ?: return null
        // A local delegate to the shared lazy, so the Gson is built on first use and then reused.
        val gson by gsonLazy

        return JsonObject().apply {

            add("primaryCell", gson.toJsonTree(cellEnvironment.primaryCell, Cell::class.java))
            cellEnvironment.primaryFallbackCell?.let {
                add("fallbackCell", gson.toJsonTree(it, Cell::class.java))
            }
            
            cellEnvironment.secondaryCellList.takeIf { it.isNotEmpty() }?.let {
                add("secondaryCells", gson.toJsonTree(it, cellListType))
            }

            cellEnvironment.secondaryNeighbourList.takeIf { it.isNotEmpty() }?.let {
                add("secondaryNeighbourCells", gson.toJsonTree(it, cellListType))
            }
        }
    }


    @Suppress("UNCHECKED_CAST")
    class JsonCellEnvironment : CellEnvironment {
        override val primaryCell: Cell<CellIdentity, CellMetadata>
        override val primaryFallbackCell: Cell<CellIdentity, CellMetadata>?
        override val secondaryCellList: List<Cell<CellIdentity, CellMetadata>>
        override val secondaryNeighbourList: List<Cell<CellIdentity, CellMetadata>>

        constructor(json: JsonObject) {
            // Gson returns null for a null element, so a missing primaryCell falls back to
            // Cell.UnknownCell; the casts change only the static type.
            primaryCell =
                gsonLazy.value.fromJson(json["primaryCell"]?.asJsonObject, Cell::class.java) as Cell<CellIdentity, CellMetadata>?
                    ?: Cell.UnknownCell as Cell<CellIdentity, CellMetadata>
            primaryFallbackCell =
                gsonLazy.value.fromJson(json["fallbackCell"]?.asJsonObject, Cell::class.java) as Cell<CellIdentity, CellMetadata>?

            secondaryCellList =
                gsonLazy.value.fromJson(json["secondaryCells"]?.asJsonArray, cellListType)
                    ?: emptyList()

            // Missing list keys give emptyList(), matching serialize, which writes no key for an
            // empty list.
            secondaryNeighbourList =
                gsonLazy.value.fromJson(json["secondaryNeighbourCells"]?.asJsonArray, cellListType)
                    ?: emptyList()
        }
    }
}
